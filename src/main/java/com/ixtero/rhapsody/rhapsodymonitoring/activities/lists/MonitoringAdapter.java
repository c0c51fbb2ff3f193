/*
 * Renders each MonitoringData as a row with a title resource, an icon resource and a count badge
 * whose look depends on the count value. Two negative sentinels switch the row between a visible
 * progress marker and a question mark, and any other number is shown as plain text in the badge.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

import java.util.List;

public class MonitoringAdapter extends ArrayAdapter<MonitoringData> {
	
	public MonitoringAdapter(final Context context, final List<MonitoringData> data) {
		super(context, R.layout.activity_monitoring, data);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.listview_monitoring,
				parent, false);

		MonitoringData data = getItem(position);

		TextView title = (TextView) rowView.findViewById(R.id.title);
		RelativeLayout countBadge = (RelativeLayout) rowView.findViewById(R.id.count_badge);
		TextView countTextView = (TextView) rowView.findViewById(R.id.count);
		ImageView imageIcon = (ImageView) rowView.findViewById(R.id.logo);
		ProgressBar marker = (ProgressBar) rowView.findViewById(R.id.home_progressBar);

		// The title id goes to the int overload of setText, so it must be a string resource id
		// rather than literal text.
		title.setText(data.getDispalyTitleId());

		// -2 means still loading, -1 means the count is unknown
		if (data.getDisplayNumber() == -2) {
			marker.setVisibility(View.VISIBLE);
			countBadge.setVisibility(View.INVISIBLE);
			countTextView.setVisibility(View.INVISIBLE);
		} else if (data.getDisplayNumber() == -1) {
			marker.setVisibility(View.INVISIBLE);
			countTextView.setVisibility(View.VISIBLE);
			countBadge.setVisibility(View.VISIBLE);
			countTextView.setText("?");
		} else {
			marker.setVisibility(View.INVISIBLE);
			countTextView.setVisibility(View.VISIBLE);
			countBadge.setVisibility(View.VISIBLE);
			countTextView.setText(String.valueOf(data.getDisplayNumber()));
		}
		imageIcon.setImageResource(data.getImageId());

		return rowView;
	}
	
}
