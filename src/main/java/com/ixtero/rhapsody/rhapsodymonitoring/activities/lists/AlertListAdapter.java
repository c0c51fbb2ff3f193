/*
 * Turns a mixed list of alert rows, empty-list messages and section headers into list views,
 * picking a layout by the runtime type of each item. Alert rows take their icon, title, detail
 * text and relative time from AlertListData, and the data service decides whether the alert is
 * unread and should be highlighted. Headers show a localized section name followed by their alert
 * count, and empty placeholders show their own message.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateFormatter;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertListAdapter extends ArrayAdapter<AbstractAlertListData> {

    /**
     * Fetched once when the adapter is built; every alert row asks its alert data service whether
     * that alert has been read.
     */
    final DataService dataService = DataServiceImpl.getInstance();

    public AlertListAdapter(final Context context, final List<AbstractAlertListData> data) {
        super(context, R.layout.activity_alertlist, data);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView;
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final AbstractAlertListData data = getItem(position);

        if (data instanceof AlertListData) {
            AlertListData alertData = (AlertListData) data;
            rowView = inflater.inflate(R.layout.listview_alertlist, parent, false);

            ImageView imageIcon = (ImageView) rowView.findViewById(R.id.alertListLogo);
            TextView title = (TextView) rowView.findViewById(R.id.alertListItemTitle);
            TextView description = (TextView) rowView.findViewById(R.id.alertListItemDetail);
            TextView time = (TextView) rowView.findViewById(R.id.alertListTimeText);

            // A null description falls back to the common engine label, so every alert row shows
            // some detail text.
            if (alertData.getDescription() == null) {
                description.setText(R.string.common_rhapsody_engine);
            } else {
                description.setText(alertData.getDescription());
            }
            imageIcon.setImageResource(alertData.getIconId());
            title.setText(alertData.getTitle());
            // The timestamp must be non-null, because it is converted to a java.util.Date before
            // being formatted as a past time.
            time.setText(DateFormatter.formatDatePast(alertData.getTime().toDate()));

            // Only alerts the data service reports as unread get the list_selector_new background;
            // read ones keep the layout's own background.
            if (!dataService.getAlertDataService().isAlertRead(alertData.getAlertId())) {
                rowView.setBackgroundResource(R.drawable.list_selector_new);
            }

        } else if (data instanceof AlertListEmpty) {
            AlertListEmpty alertListEmpty = (AlertListEmpty) data;
            rowView = inflater.inflate(R.layout.listview_alertlist_empty, parent, false);

            TextView alertListEmptytext = (TextView) rowView.findViewById(R.id.alertListEmptyText);
            alertListEmptytext.setText(alertListEmpty.getDisplayMessage());

        } else {

            // Any item that is neither an alert row nor an empty placeholder is cast as a header,
            // so another AbstractAlertListData type would throw ClassCastException here.
            AlertListHeaders headerData = (AlertListHeaders) data;
            rowView = inflater.inflate(R.layout.listview_alertlist_section, parent, false);

            TextView alertSectionTitle = (TextView) rowView.findViewById(R.id.alertListSectionTitle);
            // For example, a header with section title "ALARM" and count 3 renders as the alarms
            // string followed by " (3)".
            alertSectionTitle.setText(getHeaderTitle(headerData.getSectionTitle()) + " (" + headerData.getAlertCount() + ")");
        }
        return rowView;
    }

    /**
     * Maps a section title, compared with enum constant names, to a localized heading;
     * StringUtils.equals accepts null without throwing, and any title that matches none of the
     * three names, null included, falls back to the warnings heading.
     */
    private String getHeaderTitle(final String sectionTitle) {
        if (StringUtils.equals(sectionTitle, Alert.State.USER_DISMISSED.name())) {
            return getContext().getString(R.string.common_state_dismissed);
        } else if (StringUtils.equals(sectionTitle, AlertData.Severity.ESCALATION.name())) {
            return getContext().getString(R.string.common_escalations);
        } else if (StringUtils.equals(sectionTitle, AlertData.Severity.ALARM.name())) {
            return getContext().getString(R.string.common_alarms);
        } else {
            return getContext().getString(R.string.common_warnings);
        }
    }

}
