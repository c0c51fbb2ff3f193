/*
 * Shows a four-row summary of escalation, alarm, warning and error queue counts and opens the
 * matching tab when a row is tapped. onStart registers the fragment with the alert and error queue
 * data services, builds the list with loading placeholders and fills in any counts those services
 * already hold; onResume then requests fresh data, and onStop unregisters. The update callbacks
 * replace rows in the shared adapter. Rows stay in a fixed order (escalations, alarms, warnings,
 * error queue), and the click handler and both update methods rely on that order. A negative count
 * means there is no number to show, and such rows ignore taps.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.MonitoringAdapter;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.MonitoringData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertsJson;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard page that shows summaryData for queue/escalations/alarms
 */
public class DashboardTab extends AbstractTabFragment implements AlertListener, ErrorQueueListener {
    /**
     * Rebuilt by setupList on every onStart, and read by both update callbacks, which replace its
     * rows by position.
     */
    private MonitoringAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without attaching it; onStart finds its widgets through
        // getActivity().findViewById, so the layout must be part of the activity by then.
        return inflater.inflate(R.layout.activity_monitoring, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means count callbacks only reach the
        // fragment while it is started.
        dataService.getAlertDataService().registerAlertListener(this);
        dataService.getErrorQueueDataService().registerErrorQueueListener(this);

        ((TabActivity) getActivity()).markDialogsAsUnshown();

        // setupList must run before any count is applied, because it creates the adapter that
        // alertsUpdated and errorQueueCountUpdated modify.
        setupList();
        setupDataFields();
    }

    /**
     * When this page is shown, it should reload the data (also when returning back to this page).
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after every onStart, so the list already exists when the fresh counts come
        // back.
        updatePageData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so a stopped fragment is not updated.
        dataService.getAlertDataService().unregisterAlertListener(this);
        dataService.getErrorQueueDataService().unregisterErrorQueueListener(this);
    }

    /**
     * Set up the message on the top of the page, telling the user which server and username is logged in to
     */
    private void setupDataFields() {
        TextView serverAddress = (TextView) getActivity().findViewById(R.id.monitoring_server_address);
        TextView userName = (TextView) getActivity().findViewById(R.id.monitoring_username);

        // The header shows the server URL and port joined with a colon, followed by the stored
        // username.
        String serverUrl = dataService.getLoginDataService().getServerUrl();
        String enginePort = dataService.getLoginDataService().getServerPort();
        String username = dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        serverAddress.setText(serverUrl + ":" + enginePort);
        userName.setText("Logged in as " + username);
    }

    private void setupList(){
        ListView listview;

        // -2 marks a count that is still loading
        final List<MonitoringData> data = new ArrayList<>();
        // The order of these four rows is relied on elsewhere: the click handler maps positions 0
        // to 2 to alert types, and both update methods treat index 3, the last row, as the error
        // queue.
        data.add(new MonitoringData(R.drawable.escalation, R.string.common_escalations, -2));
        data.add(new MonitoringData(R.drawable.alarm, R.string.common_alarms, -2));
        data.add(new MonitoringData(R.drawable.warning, R.string.common_warnings, -2));
        data.add(new MonitoringData(R.drawable.error_queue, R.string.monitoring_error_queue, -2));

        listview = (ListView) getActivity().findViewById(R.id.monitoring_list);

        adapter = new MonitoringAdapter(getActivity(), data);
        listview.setAdapter(adapter);

        // Sets the list's height to the sum of its rows, so all four rows are laid out at once
        // instead of inside a scrolling area.
        setListViewHeightBasedOnListItems(listview);

        // Touch events are not consumed by the list itself
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offline taps only show the no-connection notice and never switch tabs.
                if (utils.isConnected(getActivity().getApplicationContext())) {

                    MonitoringData data = (MonitoringData) parent.getItemAtPosition(position);

                    // Only rows with a real count navigate. For example, a row still at -2
                    // (loading) or set to -1 (no data or no access) ignores the tap, while a count
                    // of 0 opens its tab.
                    if (data.getDisplayNumber() >= 0) {
                        if (position == 0) {
                            AppGoogleAnalytics.sendEvent("UserInteraction", "Select dashboard item", "Escalations", null);
                            startAlertListActivityForType(TabActivity.AlertListPosition.ESCULATIONS);
                        } else if (position == 1) {
                            AppGoogleAnalytics.sendEvent("UserInteraction", "Select dashboard item", "Alarms", null);
                            startAlertListActivityForType(TabActivity.AlertListPosition.ALARMS);
                        } else if (position == 2) {
                            AppGoogleAnalytics.sendEvent("UserInteraction", "Select dashboard item", "Warnings", null);
                            startAlertListActivityForType(TabActivity.AlertListPosition.WARNINGS);
                        } else {
                            // Every position other than 0 to 2 falls through here, which with four
                            // rows is the error queue row at position 3.
                            AppGoogleAnalytics.sendEvent("UserInteraction", "Select dashboard item", "Error Queue", null);
                            startErrorMessagesActivity();
                        }
                    }
                } else {
                    ((TabActivity) getActivity()).noInternetConnection();
                }

            }
        });

        // Check if the Alert or Error Queue call already returned and add it to the adapter
        AlertsJson currentAlerts = dataService.getAlertDataService().getCurrentAlerts();
        // Applies alerts that an earlier request already fetched, so the rows do not stay at the
        // loading value when the page is shown again.
        if(currentAlerts != null){
            alertsUpdated(currentAlerts.getData());
        }

        int cachedErrorQueueCount = dataService.getErrorQueueDataService().getCachedErrorQueueCount();
        // The service reports -1 when it has no cached count. Any other value, including 0, is
        // shown at once.
        if(cachedErrorQueueCount != -1){
            errorQueueCountUpdated(cachedErrorQueueCount);
        }
    }

    /**
     * Sets the list view height to the total height of all its items and dividers.
     */
    private void setListViewHeightBasedOnListItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;

            // Set listview width based on text. The adapter does not measure correctly if it does not have a fixed width
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View itemView = listAdapter.getView(itemPos, null, listView);
                // A height spec of 0 is the UNSPECIFIED mode, so each row reports its natural
                // height within the list's current width.
                itemView.measure(widthMeasureSpec, 0);
                totalItemsHeight += itemView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams layoutParam = listView.getLayoutParams();
            // Dividers sit only between rows, so there are n-1 of them. For example, four rows of
            // 100px with a 2px divider give 400 + 3*2 = 406px.
            layoutParam.height = totalItemsHeight + (listView.getDividerHeight() * (numberOfItems - 1));
            listView.setLayoutParams(layoutParam);
            listView.requestLayout();

        }
    }

    /**
     * The chosen alert category is stored on the activity before the tab switch, so the alerts tab
     * can read it when it is shown.
     */
    private void startAlertListActivityForType(TabActivity.AlertListPosition alertListPosition) {
        ((TabActivity) getActivity()).setAlertListPosition(alertListPosition);
        ((TabActivity) getActivity()).goToTab(TabActivity.TAB_ALERTS);
    }

    private void startErrorMessagesActivity() {
        ((TabActivity) getActivity()).goToTab(TabActivity.TAB_ERRORQUEUE);
    }

    @Override
    public void updatePageData() {
        // The counts are not returned here; they reach the list through alertsUpdated and
        // errorQueueCountUpdated while the fragment is registered.
        if (utils.isConnected(getActivity().getApplicationContext())) {
            dataService.getAlertDataService().getAlerts();
            dataService.getErrorQueueDataService().getErrorQueueCount(false);
        } else {
            ((TabActivity) getActivity()).noInternetConnection();
        }
    }

    @Override
    public void alertsInitialized() {
        // NOT IN USE
    }

    @Override
    public void errorQueueCountUpdated(int errorCount) {
        // Replaces the last row, which is the error queue row, by removing it and appending a new
        // one, so it stays at index 3. A value of -1 clears the number and blocks taps on that
        // row.
        MonitoringData oldItem = adapter.getItem(adapter.getCount() - 1);
        adapter.remove(oldItem);
        adapter.add(new MonitoringData(R.drawable.error_queue, R.string.monitoring_error_queue, errorCount));
        adapter.notifyDataSetChanged();

        updateLastUpdatedTime();
    }

    @Override
    public void errorQueueCountInitialized() {
        // NOT IN USE
    }

    @Override
    public void alertsUpdated(AlertData alertData) {
        MonitoringData escalation;
        MonitoringData alarm;
        MonitoringData warning;

        // Null comes from accessRightsDialogOnClick when alert access is denied; all three alert
        // rows then get -1.
        if (alertData != null) {
            escalation = new MonitoringData(R.drawable.escalation, R.string.common_escalations, alertData.getEscalationsCount());
            alarm = new MonitoringData(R.drawable.alarm, R.string.common_alarms, alertData.getAlarmsCount());
            warning = new MonitoringData(R.drawable.warning, R.string.common_warnings, alertData.getWarningsCount());
        } else {
            escalation = new MonitoringData(R.drawable.escalation, R.string.common_escalations, -1);
            alarm = new MonitoringData(R.drawable.alarm, R.string.common_alarms, -1);
            warning = new MonitoringData(R.drawable.warning, R.string.common_warnings, -1);
        }

        updateLastUpdatedTime();

        // The error queue row is saved before clearing and re-added after the three new alert
        // rows, so the fixed order and its current count are both kept.
        MonitoringData oldItemError = adapter.getItem(3);
        adapter.clear();

        adapter.add(escalation);
        adapter.add(alarm);
        adapter.add(warning);
        adapter.add(oldItemError);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void newBackgroundUnreadAlerts(int newUnreadAlerts) {
        // NOT IN USE (Updates handled in alertsUpdated)
    }

    @Override
    public void errorQueueMessagesUpdated(List<SearchResult> errorQueueResults, boolean searchContinues) {
        // NOT IN USE
    }

    @Override
    public void newBackgroundErrorQueueMessages() {
        // NOT IN USE
    }

    @Override
    public void resultSetExpired() {
        // NOT IN USE
    }

    @Override
    public void errorResponse() {
        // Any error response from either data service ends the session.
        logout();
    }

    /**
     * Called on when the user has pressed OK on a dialog notifying the user that a server resource is not
     * available due to lack of access rights defined on Rhapsody server.
     *
     * @param dialog The corresponding dialog
     */
    @Override
    public void accessRightsDialogOnClick(DialogFragment dialog) {
        // The cast assumes the dialog passed in is always a NoAccessRightsDialog.
        NoAccessRightsDialog noRightsDialog = (NoAccessRightsDialog) dialog;

        // Reset values related to the server resource
        for (NoAccessRightsDialog.AccessRight access : noRightsDialog.getRights()) {
            // Each denied right resets only the rows it covers to -1, so those rows show no count
            // and ignore taps.
            if (access == NoAccessRightsDialog.AccessRight.VIEW_ALERTS) {
                alertsUpdated(null);
            } else if (access == NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT) {
                errorQueueCountUpdated(-1);
            }
        }

        dialog.dismiss();
    }

    @Override
    public void serverErrorDialogOnClick(DialogFragment dialog) {
        //NOT IN USE
    }
}
