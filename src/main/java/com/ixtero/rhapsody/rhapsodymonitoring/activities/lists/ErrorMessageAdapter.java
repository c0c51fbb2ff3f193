/*
 * Renders error queue rows, choosing between a message row and a control row by the runtime type
 * of each item. Message rows show the component name, the next value and how long ago the message
 * was stamped. The control row has three states driven by ErrorMessageShowMoreData: a lone
 * progress bar, a show-more prompt with the shown count, or a refresh prompt with the shown count.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateFormatter;

import java.util.List;

public class ErrorMessageAdapter extends ArrayAdapter<ErrorMessageDataDisplayItem> {

    /**
     * Kept as fields so getView can resolve strings and read items straight from the list passed
     * in, rather than through getContext and getItem.
     */
    private final Context context;
    private final List<ErrorMessageDataDisplayItem> data;

    public ErrorMessageAdapter(final Context context, final List<ErrorMessageDataDisplayItem> data) {
        super(context, R.layout.activity_errormessages, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ErrorMessageDataDisplayItem item = data.get(position);

        if (item instanceof ErrorMessageShowMoreData) {

            final ErrorMessageShowMoreData showMoreData = (ErrorMessageShowMoreData) item;
            rowView = inflater.inflate(R.layout.listview_errormessages_showmore, parent, false);

            TextView showMore = (TextView) rowView.findViewById(R.id.errormessage_showmore);
            TextView shownCount = (TextView) rowView.findViewById(R.id.errormessage_showingXofY);
            ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.errormessages_progressBar);

            // The progress bar state takes precedence over showMore and hides both text views.
            if (showMoreData.isShowProgressBar()) {
                progressBar.setVisibility(View.VISIBLE);
                showMore.setVisibility(View.INVISIBLE);
                shownCount.setVisibility(View.INVISIBLE);
            } else {
                // Both remaining states show the same count text; only the prompt differs, show
                // more when showMore is set and refresh otherwise.
                if (showMoreData.isShowMore()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    showMore.setVisibility(View.VISIBLE);
                    shownCount.setVisibility(View.VISIBLE);

                    showMore.setText(context.getString(R.string.errormessage_showmore));
                    // The count is appended with no separator, so a shown count of 20 yields the
                    // showing string immediately followed by "20".
                    shownCount.setText(context.getString(R.string.errormessage_showing) + showMoreData.getShownCount());
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    showMore.setVisibility(View.VISIBLE);
                    shownCount.setVisibility(View.VISIBLE);

                    showMore.setText(context.getString(R.string.errormessage_refresh));
                    shownCount.setText(context.getString(R.string.errormessage_showing) + showMoreData.getShownCount());
                }
            }

        } else {
            // Any item that is not a show-more row is cast to ErrorMessageData, so another
            // ErrorMessageDataDisplayItem type would throw ClassCastException.
            final ErrorMessageData errorMessageData = (ErrorMessageData) item;
            rowView = inflater.inflate(R.layout.listview_errormessages, parent, false);

            TextView title = (TextView) rowView.findViewById(R.id.errorMessageItemTitle);
            TextView next = (TextView) rowView.findViewById(R.id.errorMessageNext);
            TextView time = (TextView) rowView.findViewById(R.id.errorMessageTimeText);


            title.setText(errorMessageData.getCompName());
            next.setText(context.getString(R.string.errormessage_next) + " " + errorMessageData.getNext());
            // The timestamp must be non-null, since it is converted to a Date before being
            // formatted as elapsed time.
            time.setText(DateFormatter.formatDatePast(errorMessageData.getTimestamp().toDate()));
        }

        return rowView;
    }
}
