/*
 * Fills the alert list page from alert data that the data service delivers through the
 * AlertListener callbacks. onStart registers the listener, builds the adapter and click handlers,
 * and shows any cached alerts. onResume asks for fresh alerts and the error queue count; the
 * alerts arrive later in alertsUpdated. onStop unregisters the listener. alertsUpdated rebuilds
 * every row each time and records where each section header sits. The count bar's clicks and the
 * one-time position that TabActivity requests both use those header positions.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AbstractAlertListData;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListAdapter;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListData;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListEmpty;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.AlertListHeaders;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertsJson;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Alert list page: the alerts in sections (escalations, alarms, warnings, dismissed), each with a
 * header and its count, and a bar with the number of unread alerts per section and a control that
 * marks them all as read. Tapping an alert opens its details.
 */
public class AlertListTab extends AbstractTabFragment implements AlertListener {

    /**
     * Section indices: sectionPositions, the unread counts, the header titles and the count views
     * all use this order, and alertsUpdated and showUnreadCounts rely on it.
     */
    private static final int SECTION_ESCALATIONS = 0;
    private static final int SECTION_ALARMS = 1;
    private static final int SECTION_WARNINGS = 2;
    private static final int SECTION_DISMISSED = 3;

    /**
     * Replaced in every onStart, so a restart begins with an empty list.
     */
    private AlertListAdapter adapter;
    private ListView listview;

    /**
     * List position of each section's header, in section order, from the last update.
     */
    private final int[] sectionPositions = new int[4];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_alertlist, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so callbacks only arrive while the tab is started.
        dataService.getAlertDataService().registerAlertListener(this);

        ((TabActivity) getActivity()).markDialogsAsUnshown();

        // The adapter must exist before the cached alertsUpdated call below, which clears and
        // refills it.
        setupListView();
        setupClickListeners();

        // Cached alerts are shown at once so the page is not blank while the refresh is in flight.
        AlertsJson currentAlerts = dataService.getAlertDataService().getCurrentAlerts();
        if (currentAlerts != null) {
            alertsUpdated(currentAlerts.getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, so returning to the tab refreshes the list; the answer comes
        // back through alertsUpdated.
        updatePageData();
    }

    @Override
    public void onStop() {
        super.onStop();
        dataService.getAlertDataService().unregisterAlertListener(this);
    }

    private void setupListView() {
        // Starts empty; rows appear only once alertsUpdated runs.
        adapter = new AlertListAdapter(getActivity(), new ArrayList<AbstractAlertListData>());
        listview = (ListView) getActivity().findViewById(R.id.alertList_listview);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header and placeholder rows too, so the row object, not the
                // index, tells an alert apart.
                Object data = parent.getItemAtPosition(position);
                // Headers and empty rows do nothing.
                if (data instanceof AlertListData) {
                    // The detail id is stored before the tab switch, so the details tab opens on
                    // this alert.
                    AppGoogleAnalytics.sendEvent("UserInteraction", "Select alert", null, null);
                    ((TabActivity) getActivity()).setCurrentAlertDetailId(((AlertListData) data).getAlertId());
                    ((TabActivity) getActivity()).goToTab(TabActivity.TAB_ALERT_DETAILS);
                }
            }
        });
    }

    private void setupClickListeners() {
        // Marks all alerts read, hides the activity's unread indicator, then re-renders the cached
        // alerts. The read flags and counts then drop at once, without waiting for the engine.
        getActivity().findViewById(R.id.alertList_newAlerts_mark_all_read_area).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppGoogleAnalytics.sendEvent("UserInteraction", "Mark all alerts as read", null, null);
                dataService.getAlertDataService().markAllAlertsAsRead();
                ((TabActivity) getActivity()).hideAlertIndicator();
                AlertsJson currentAlerts = dataService.getAlertDataService().getCurrentAlerts();
                if (currentAlerts != null) {
                    alertsUpdated(currentAlerts.getData());
                }
            }
        });
        setScrollToSectionOnClick(R.id.alertList_newAlerts_esculated_area, SECTION_ESCALATIONS);
        setScrollToSectionOnClick(R.id.alertList_newAlerts_alarm_area, SECTION_ALARMS);
        setScrollToSectionOnClick(R.id.alertList_newAlerts_warning_area, SECTION_WARNINGS);
        setScrollToSectionOnClick(R.id.alertList_newAlerts_dismissed_area, SECTION_DISMISSED);
    }

    /**
     * sectionPositions is read when the click happens, not when it is set up, so the jump follows
     * the latest update. Before any update every entry is 0, the top of the list.
     */
    private void setScrollToSectionOnClick(int areaId, final int section) {
        getActivity().findViewById(areaId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listview.setSelection(sectionPositions[section]);
            }
        });
    }

    @Override
    public void updatePageData() {
        // Without a connection nothing is requested, and the activity shows the no-connection
        // message.
        if (utils.isConnected(getActivity().getApplicationContext())) {
            dataService.getAlertDataService().getAlerts();
            // Requested alongside the alerts so both counts refresh together.
            dataService.getErrorQueueDataService().getErrorQueueCount(false);
        } else {
            ((TabActivity) getActivity()).noInternetConnection();
        }
    }

    @Override
    public void alertsUpdated(AlertData alertData) {
        // Without alert data (no view rights) the list stays empty and loading.
        if (alertData == null || getActivity() == null) {
            // A null activity means the fragment is detached, so the findViewById calls below
            // can't run.
            return;
        }

        // One list per section, sized from sectionPositions so all per-section arrays stay the
        // same length.
        List<List<Alert>> sections = new ArrayList<List<Alert>>();
        for (int i = 0; i < sectionPositions.length; i++) {
            sections.add(new ArrayList<Alert>());
        }
        int[] unread = new int[sectionPositions.length];

        // The alerts come sorted, so each section keeps that order.
        for (Alert alert : alertData.getAlerts()) {
            // Dismissed is checked first, so a dismissed escalation goes to the dismissed section.
            // Any severity other than escalation or alarm, including null, counts as a warning.
            int section;
            if (alert.getState() == Alert.State.USER_DISMISSED) {
                section = SECTION_DISMISSED;
            } else if (alert.getSeverity() == AlertData.Severity.ESCALATION) {
                section = SECTION_ESCALATIONS;
            } else if (alert.getSeverity() == AlertData.Severity.ALARM) {
                section = SECTION_ALARMS;
            } else {
                section = SECTION_WARNINGS;
            }
            sections.get(section).add(alert);
            // Example: three escalations, one of them read, give unread[0] = 2.
            if (!dataService.getAlertDataService().isAlertRead(alert.getId())) {
                unread[section]++;
            }
        }

        // Header titles are the enum constant names, in section order.
        String[] sectionTitles = {AlertData.Severity.ESCALATION.name(), AlertData.Severity.ALARM.name(),
                AlertData.Severity.WARNING.name(), Alert.State.USER_DISMISSED.name()};

        // A full rebuild: every update replaces all rows rather than merging.
        adapter.clear();
        for (int i = 0; i < sectionTitles.length; i++) {
            // A header's position is the row count just before the header is added. Example:
            // escalations with two alerts put the header at 0 and alerts at 1 and 2. An empty
            // alarm section then puts its header at 3 and the placeholder at 4, and the warning
            // header at 5.
            sectionPositions[i] = adapter.getCount();
            adapter.add(new AlertListHeaders(sectionTitles[i], sections.get(i).size()));
            // An empty section still gets its header (count 0) and one placeholder row.
            if (sections.get(i).isEmpty()) {
                adapter.add(new AlertListEmpty(getString(R.string.alert_list_no_alerts)));
            }
            for (Alert alert : sections.get(i)) {
                adapter.add(new AlertListData(alert.getId(), utils.getAlertIcon(alert), getAlertTitle(alert),
                        alert.getComponentInfo().getName(), alert.getTimestamp(),
                        dataService.getAlertDataService().isAlertRead(alert.getId())));
            }
        }
        adapter.notifyDataSetChanged();

        // Counts come from the same pass that placed the alerts, so the bar matches the rows.
        showUnreadCounts(unread);

        // The first successful update swaps the loading view for the list; later updates leave
        // them as they are.
        getActivity().findViewById(R.id.alertList_loading).setVisibility(View.GONE);
        getActivity().findViewById(R.id.alertList).setVisibility(View.VISIBLE);

        // The dashboard asks for a section once; later updates keep the user's scroll position.
        TabActivity.AlertListPosition position = ((TabActivity) getActivity()).getAlertListPosition();
        if (position != TabActivity.AlertListPosition.DONT_CHANGE) {
            // The section is the constant's ordinal minus one; for example ordinal 2 selects
            // sectionPositions[1], the alarm header. Reordering AlertListPosition changes which
            // section opens.
            listview.setSelection(sectionPositions[position.ordinal() - 1]);
            ((TabActivity) getActivity()).setAlertListPosition(TabActivity.AlertListPosition.DONT_CHANGE);
        }

        // Only reached after a render, so a null or detached update leaves the time unchanged.
        updateLastUpdatedTime();
    }

    /**
     * The title as the details page shows it: the mnemonic's display name, or the formatted
     * mnemonic where it is not known.
     */
    private String getAlertTitle(Alert alert) {
        // No enum value for this mnemonic, so the formatted mnemonic is used as the title.
        if (alert.getAlertMnemonicEnum() == null) {
            return alert.getAlertMnemonicFormattedTitle();
        }
        return alert.getAlertMnemonicEnum().getDisplayName();
    }

    /**
     * Writes each section's unread count into its view, in section order. The whole bar is hidden
     * when the total is zero, for example {0, 0, 0, 0}.
     */
    private void showUnreadCounts(int[] unread) {
        int[] countViews = {R.id.alertList_newAlerts_escalated, R.id.alertList_newAlerts_alarm,
                R.id.alertList_newAlerts_warning, R.id.alertList_newAlerts_dismissed};
        int total = 0;
        for (int i = 0; i < countViews.length; i++) {
            ((TextView) getActivity().findViewById(countViews[i])).setText(String.valueOf(unread[i]));
            total += unread[i];
        }
        getActivity().findViewById(R.id.alertList_new_count_bar).setVisibility(total > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void alertsInitialized() {
        // NOT IN USE
    }

    /**
     * Passes the count to the activity's indicator, which the mark-all-read control hides again.
     */
    @Override
    public void newBackgroundUnreadAlerts(int unreadAlerts) {
        ((TabActivity) getActivity()).showAlertIndicator(unreadAlerts);
    }

    @Override
    public void errorResponse() {
        // Any error response from the services ends the session.
        logout();
    }

    @Override
    public void accessRightsDialogOnClick(DialogFragment dialog) {
        // Without the right to view alerts the list can't be shown: back to the dashboard.
        if (((NoAccessRightsDialog) dialog).getRights().contains(NoAccessRightsDialog.AccessRight.VIEW_ALERTS)) {
            ((TabActivity) getActivity()).goToTab(TabActivity.TAB_DASHBOARD);
        }
        // Dismissed in every case, after any switch to the dashboard.
        dialog.dismiss();
    }

    @Override
    public void serverErrorDialogOnClick(DialogFragment dialog) {
        // NOT IN USE
    }
}
