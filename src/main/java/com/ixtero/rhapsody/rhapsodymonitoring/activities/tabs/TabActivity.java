/*
 * Shows three tabs (dashboard, alerts, error queue) on a TabHost whose own tab content is an empty
 * placeholder, and swaps the real screens in as fragments inside R.id.realtabcontent by detaching
 * the previous one and attaching or adding the next. The alerts tab's spec tag, TAB_ALERT_SHOWING,
 * is an alias key in mapTabInfo that points at either the alert list or the alert details entry,
 * and goToTab rebinds it before selecting that tab. onCreate builds the tabs first and then may
 * jump to a tab chosen by the launching intent's action. Badge indicators on the tab views record
 * new alerts and error queue items, and those records feed the analytics event sent on each
 * selection. Data and dialog callbacks are passed on to whichever fragment is current, while
 * access-right checks are decided here from currentTabTag.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.AbstractActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.UserSettingsActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.help.HelpActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TabActivity extends AbstractActivity implements TabHost.OnTabChangeListener {

    public static final String TAB_DASHBOARD = "tab_dashboard";
    public static final String TAB_ERRORQUEUE = "tab_errorqueue";
    public static final String TAB_ALERTS = "tab_alerts";
    public static final String TAB_ALERT_DETAILS = "tab_alert_details";
    public static final String TAB_ALERT_SHOWING = "tab_alert_showing";

    private TabHost tabHost;
    /**
     * Four TabInfo objects under five keys: TAB_ALERTS and TAB_ALERT_DETAILS each key their own
     * entry, and TAB_ALERT_SHOWING holds whichever of those two the alerts tab shows.
     */
    private final HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    /**
     * The entry whose fragment is attached now; onTabChanged compares against it to skip a
     * reselect of the same screen.
     */
    private TabInfo mLastTab = null;

    protected String currentAlertDetailId = "";
    protected AlertListPosition alertListPosition = AlertListPosition.DONT_CHANGE;
    protected boolean showingRefreshBanner = false;
    /**
     * Holds the tag last passed to onTabChanged, so for the alerts tab it is TAB_ALERT_SHOWING
     * whether the list or the details show.
     */
    protected String currentTabTag = TAB_DASHBOARD;

    private int newAlertsCount = 0;
    private boolean hasNewItemsInErrorQueue = false;
    /**
     * Set when an access check on the dashboard arrives before alerts and error queue count are
     * both initialized; cleared by whichever initialized callback runs first.
     */
    private boolean waitForInitialization = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_main);

        initialiseTabHost(savedInstanceState);

        // The tab content is already set up at this point, so goToTab can run; with no action, or
        // an unmatched one, the dashboard selected in initialiseTabHost stays.
        String action = (String) getIntent().getSerializableExtra(ActivityUtils.ACTION);

        if (action != null){

            if (action.equalsIgnoreCase(ActivityUtils.ALERT_ACTION)){

                String alertId = (String) getIntent().getSerializableExtra(ActivityUtils.ALERT_ID);

                if (alertId != null){
                    // The id is stored before the switch so the details fragment can read it
                    // through getCurrentAlertDetailId once attached.
                    setCurrentAlertDetailId(alertId);
                    goToTab(TAB_ALERT_DETAILS);
                }
                else {
                    goToTab(TAB_ALERTS);
                }

            }
            else if (action.equalsIgnoreCase(ActivityUtils.ERROR_QUEUE_ACTION)){
                goToTab(TAB_ERRORQUEUE);
            }
        }
    }

    private void initialiseTabHost(Bundle args) {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabInfo tabInfo = null;

        // Tab views are added in the order dashboard, alerts, error queue, which fixes the
        // indicator child indexes 0, 1 and 2 used throughout this class and the indexes goToTab
        // passes to setCurrentTab.
        TabActivity.addTab(this, this.tabHost, this.tabHost.newTabSpec(TAB_DASHBOARD).setIndicator(LayoutInflater.from(getApplicationContext()).inflate(R.layout.tabview_dashboard, null)), ( tabInfo = new TabInfo(TAB_DASHBOARD, DashboardTab.class.getName(), args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        TabInfo alertDetailsTabInfo;
        TabInfo alertsListInfo;

        alertDetailsTabInfo = new TabInfo(TAB_ALERT_DETAILS, AlertDetailsTab.class.getName(), args);
        this.mapTabInfo.put(alertDetailsTabInfo.tag, alertDetailsTabInfo);
        // The details have no tab of their own, so a details fragment restored with the activity
        // is looked up and detached here, as addTab does for each tab's fragment.
        alertDetailsTabInfo.fragment = (AbstractTabFragment) getSupportFragmentManager().findFragmentByTag(TAB_ALERT_DETAILS);
        if (alertDetailsTabInfo.fragment != null && !alertDetailsTabInfo.fragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().detach(alertDetailsTabInfo.fragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        alertsListInfo = new TabInfo(TAB_ALERTS, AlertListTab.class.getName(), args);
        this.mapTabInfo.put(alertsListInfo.tag, alertsListInfo);
        TabActivity.addTab(this, this.tabHost, this.tabHost.newTabSpec(TAB_ALERT_SHOWING).setIndicator(LayoutInflater.from(getApplicationContext()).inflate(R.layout.tabview_alerts, null)), alertsListInfo);
        // The alerts tab starts out showing the list; goToTab later rebinds this alias to the
        // details entry and back.
        this.mapTabInfo.put(TAB_ALERT_SHOWING, alertsListInfo);

        TabActivity.addTab(this, this.tabHost, this.tabHost.newTabSpec(TAB_ERRORQUEUE).setIndicator(LayoutInflater.from(getApplicationContext()).inflate(R.layout.tabview_errorqueue, null)), ( tabInfo = new TabInfo(TAB_ERRORQUEUE, ErrorQueueTab.class.getName(), args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // The change listener is registered only on the next line, so the dashboard fragment is
        // attached and the title set by this explicit call.
        onTabChanged(TAB_DASHBOARD);

        tabHost.setOnTabChangedListener(this);
    }

    private static void addTab(TabActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {

        // Each tab gets an empty placeholder view; the visible content is the fragment placed in
        // R.id.realtabcontent.
        tabSpec.setContent(activity.new TabFactory(activity));
        // The fragment's own tag: the alerts tab's spec tag, TAB_ALERT_SHOWING, is only an alias.
        String tag = tabInfo.tag;

        // A fragment already held by the manager under this tag is detached at once, before the
        // tab exists, so that it stays hidden until its tab is selected and then attached again.
        tabInfo.fragment = (AbstractTabFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {

        currentTabTag = tag;

        // For TAB_ALERT_SHOWING this yields the list or the details entry, depending on the
        // current alias; a switch between those two counts as a change because the entries differ.
        TabInfo newTab = this.mapTabInfo.get(tag);
        if (mLastTab != newTab) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (mLastTab != null) {
                if (mLastTab.fragment != null) {
                    ft.detach(mLastTab.fragment);
                }
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // First selection of a screen creates its fragment from the stored class name
                    // and args and adds it under the entry's tag, so a later restore can find it
                    // by findFragmentByTag; afterwards it is only detached and attached.
                    newTab.fragment = (AbstractTabFragment) Fragment.instantiate(this,
                            newTab.className, newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            mLastTab = newTab;
            ft.commit();
            // Runs the transaction now so that getCurrentTabFragment and the title update see the
            // new fragment.
            this.getSupportFragmentManager().executePendingTransactions();

            updateTitleAndBarOfTabSelected(tag);

        }
    }

    /**
     * setCurrentTab fires onTabChanged only when the index actually changes, so the explicit call
     * covers reselecting the current index, as when the alerts tab switches between list and
     * details; when the index did change, the second call finds mLastTab already equal and does
     * nothing.
     */
    public void goToTab(String tab){

        if (StringUtils.equals(tab, TAB_DASHBOARD)){
            tabHost.setCurrentTab(0);
            onTabChanged(TAB_DASHBOARD);
        }
        else if (StringUtils.equals(tab, TAB_ALERT_SHOWING)){
            tabHost.setCurrentTab(1);
            onTabChanged(TAB_ALERT_SHOWING);
        }
        else if (StringUtils.equals(tab, TAB_ERRORQUEUE)){
            tabHost.setCurrentTab(2);
            onTabChanged(TAB_ERRORQUEUE);
        }
        // The alerts tab shows either the alert list or the alert details
        else if (StringUtils.equals(tab, TAB_ALERT_DETAILS)){
            // Example: on the alert list, goToTab(TAB_ALERT_DETAILS) points the alias at the
            // details entry, and the recursive call with index 1 reaches onTabChanged, which
            // detaches the list fragment and attaches the details one.
            mapTabInfo.put(TAB_ALERT_SHOWING, mapTabInfo.get(TAB_ALERT_DETAILS));
            goToTab(TAB_ALERT_SHOWING);
        }
        else if (StringUtils.equals(tab, TAB_ALERTS)){
            mapTabInfo.put(TAB_ALERT_SHOWING, mapTabInfo.get(TAB_ALERTS));
            goToTab(TAB_ALERT_SHOWING);
        }

    }

    /**
     * The flag set here makes the next error queue selection report "Select tab with badge" with
     * value 1 to analytics.
     */
    public void showErrorIndicator() {

        hasNewItemsInErrorQueue = true;
        tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_error_queue_icon).setVisibility(View.GONE);
        tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_error_queue_notification_indicator).setVisibility(View.VISIBLE);

    }

    public void hideErrorIndicator() {

        hasNewItemsInErrorQueue = false;
        tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_error_queue_icon).setVisibility(View.VISIBLE);
        tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_error_queue_notification_indicator).setVisibility(View.GONE);

    }

    /**
     * A count of zero or less hides the badge, which also resets newAlertsCount to 0; for 5 the
     * alerts icon is hidden and the badge text reads "5".
     */
    public void showAlertIndicator(int newAlerts) {

        newAlertsCount = newAlerts;

        if (newAlerts > 0){

            tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_alerts_icon).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_alerts_notification_indicator).setVisibility(View.VISIBLE);

            TextView badgeNumber = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_alerts_notification_indicator_text);

            badgeNumber.setText(String.valueOf(newAlerts));

        }
        else {
            hideAlertIndicator();
        }
    }

    public void hideAlertIndicator() {

        newAlertsCount = 0;

        tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_alerts_icon).setVisibility(View.VISIBLE);
        tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_alerts_notification_indicator).setVisibility(View.GONE);

    }

    /**
     * Supplies the zero-size view each TabSpec needs as content, since the tab host's content area
     * is not used for the screens.
     */
    private class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;

        }

    }

    /**
     * tag is the fragment's own tag and key; fragment stays null until the screen is first
     * selected or a fragment restored under that tag is found.
     */
    private class TabInfo {

        private final String tag;
        private final String className;
        private final Bundle args;
        private AbstractTabFragment fragment;

        TabInfo(String tag, String className, Bundle args) {
            this.tag = tag;
            this.className = className;
            this.args = args;
        }
    }

    /**
     * Marks the selected tab by giving its indicator bar height 7 and the others 2, sets the
     * screen title, and sends one analytics event; the alerts branch checks the alias to pick the
     * details or list title.
     */
    private void updateTitleAndBarOfTabSelected(String tabSelected) {

        String action = "Select tab";
        String label;
        Long value = null;

        if (StringUtils.equals(tabSelected, TAB_DASHBOARD)) {
            label = getString(R.string.tab_title_dashboard);
            setTitle(R.string.monitoring_screen_label);
            tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 7;
            tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
            tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
        }
        else if (StringUtils.equals(tabSelected, TAB_ALERT_SHOWING) || StringUtils.equals(tabSelected, TAB_ALERTS)
                || StringUtils.equals(tabSelected, TAB_ALERT_DETAILS)) {
            label = getString(R.string.tab_title_alerts);
            // Example: with 3 new alerts the event is action "Select tab with badge", label the
            // alerts tab title, value 3; without a badge the value stays null.
            if (newAlertsCount > 0) {
                action += " with badge";
                value = Long.valueOf(newAlertsCount);
            }
            if (mapTabInfo.get(TAB_ALERT_SHOWING).tag.equals(TAB_ALERT_DETAILS)){
                setTitle(R.string.alert_details_screen_label);
            }
            else {
                setTitle(R.string.alertlist_screen_label);
            }
            tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
            tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 7;
            tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
        }
        else {
            label = getString(R.string.tab_title_error_queue);
            if (hasNewItemsInErrorQueue) {
                action += " with badge";
                value = Long.valueOf(1);
            }
            setTitle(R.string.error_queue_screen_label);
            tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
            tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 2;
            tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_selected_indicator).getLayoutParams().height = 7;
        }

        AppGoogleAnalytics.sendEvent("UserInteraction", action, label, value);

    }

    public AbstractTabFragment getCurrentTabFragment() {

        // The current spec tag is resolved through mapTabInfo, so on the alerts tab this returns
        // the list or details fragment per the alias.
        return mapTabInfo.get(tabHost.getCurrentTabTag()).fragment;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the spec tag, so the alerts tab is stored as TAB_ALERT_SHOWING whether it shows
        // the list or the details.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    protected enum AlertListPosition {DONT_CHANGE, ESCULATIONS, ALARMS, WARNINGS};

    public String getCurrentAlertDetailId() {
        return currentAlertDetailId;
    }

    public void setCurrentAlertDetailId(String currentAlertDetailId) {
        this.currentAlertDetailId = currentAlertDetailId;
    }

    public AlertListPosition getAlertListPosition() {
        return alertListPosition;
    }

    public void setAlertListPosition(AlertListPosition alertListPosition) {
        this.alertListPosition = alertListPosition;
    }

    public boolean isShowingRefreshBanner() {
        return showingRefreshBanner;
    }

    public void setShowingRefreshBanner(boolean showingRefreshBanner) {
        this.showingRefreshBanner = showingRefreshBanner;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_monitoring, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menu_refresh:

                // The flag is set before the reload, which then runs in the current tab's
                // fragment.
                ActivityUtils.setNeedsToNotifyNoNetwork(true);

                getCurrentTabFragment().updatePageData();

                break;

            case R.id.menu_settings:
                Intent i = new Intent(this, UserSettingsActivity.class);
                startActivity(i);
                break;

            case R.id.menu_help:
                Intent ih = new Intent(this, HelpActivity.class);
                startActivity(ih);
                break;

            case R.id.menu_logout:
                // Logout is delegated to the shared data service instance; this activity does not
                // navigate anywhere itself.
                DataService dataService = DataServiceImpl.getInstance();
                dataService.logout();
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }

        return handled;

    }

    public void onBackPressed() {

        // From the alert details, back returns to the alert list inside the same tab; elsewhere
        // the task is sent to the background instead of the activity being finished.
        if (getCurrentTabFragment() instanceof AlertDetailsTab)
            goToTab(TAB_ALERTS);
        else {

            moveTaskToBack(true);

        }

    }

    @Override
    public boolean showAccessRightsMessage(NoAccessRightsDialog.AccessRight accessRight) {

        boolean result;

        // Computed up front from the current tab, and used as the result in every case not handled
        // specially on the dashboard.
        boolean notAllowed = !userHasAccessRights(accessRight);

        DataService dataService = DataServiceImpl.getInstance();

        // Off the dashboard the result is simply notAllowed; example: on the error queue tab,
        // ERRORQUEUELIST gives true and CHANGE_ALERTS gives false.
        if (!StringUtils.equals(currentTabTag, TAB_DASHBOARD)) {

            result = notAllowed;

        }
        else {

            // On the dashboard a request for the error queue list always yields false.
            if (accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUELIST) {

                result = false;

            }
            else if (accessRight == NoAccessRightsDialog.AccessRight.VIEW_ALERTS || accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT) {

                // With both initialized, VIEW_ALERTS takes the outer else and ERRORQUEUECOUNT
                // either reaches the inner test, whose first operand holds, or takes the outer
                // else, so both yield true here.
                if (dataService.getAlertDataService().isAlertsInitialized() && dataService.getErrorQueueDataService().isErrorQueueCountInitialized()) {

                    if (accessRight != NoAccessRightsDialog.AccessRight.VIEW_ALERTS && dataService.getAlertDataService().userHasViewAlertsAccessRights()) {

                        if (accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT || !dataService.getErrorQueueDataService().userHasErrorQueueCountAccessRights()) {

                            result = true;

                        }
                        else {
                           result = notAllowed;
                        }

                    }
                    else {
                        result = true;
                    }

                }
                else {
                    // Decided once alerts and error queue count are initialized
                    waitForInitialization = true;
                    result = false;
                }

            }
            else {
                // Any other right on the dashboard gives false, since userHasAccessRights returns
                // true for it there.
                result = notAllowed;
            }

        }

        return result;

    }

    /**
     * Returns false exactly when the right is one listed for the current tab and true otherwise;
     * an unknown tag gives false for every right.
     */
    private boolean userHasAccessRights(NoAccessRightsDialog.AccessRight accessRight) {

        boolean result;

        if (StringUtils.equals(currentTabTag, TAB_DASHBOARD)) {

            result = (accessRight != NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT &&
                    accessRight != NoAccessRightsDialog.AccessRight.VIEW_ALERTS);

        }
        else if (StringUtils.equals(currentTabTag, TAB_ALERT_SHOWING) || StringUtils.equals(currentTabTag, TAB_ALERT_DETAILS) ||
                    StringUtils.equals(currentTabTag, TAB_ALERTS)) {
            result = (accessRight != NoAccessRightsDialog.AccessRight.VIEW_ALERTS &&
                    accessRight != NoAccessRightsDialog.AccessRight.CHANGE_ALERTS &&
                    accessRight != NoAccessRightsDialog.AccessRight.SET_COMPONENT_STATE);
        }
        else if (StringUtils.equals(currentTabTag, TAB_ERRORQUEUE)) {
            result = (accessRight != NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT &&
                    accessRight != NoAccessRightsDialog.AccessRight.ERRORQUEUELIST);
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public String noAccessRightMessage(NoAccessRightsDialog.AccessRight accessRight) {

        // Stays null for combinations not matched below, such as CHANGE_ALERTS on the alerts tab.
        String message = null;

        if (StringUtils.equals(currentTabTag, TAB_ALERT_SHOWING) && (accessRight == NoAccessRightsDialog.AccessRight.VIEW_ALERTS)) {

            message = getString(R.string.exception_no_alerts_rights_message);

        }
        else if (StringUtils.equals(currentTabTag, TAB_ERRORQUEUE) && (accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT ||
                    accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUELIST)) {

            message = getString(R.string.exception_no_errorqueue_rights_message);

        }
        else if (StringUtils.equals(currentTabTag, TAB_DASHBOARD)) {

            // Appends a part for each of alerts and error queue count that is either the right
            // asked about or one the user lacks; example: VIEW_ALERTS while the user has error
            // queue count rights gives the base text plus only the alerts part.
            message = getString(R.string.exception_no_rights_message);

            DataService dataService = DataServiceImpl.getInstance();
            boolean addingMessages = false;

            if (accessRight == NoAccessRightsDialog.AccessRight.VIEW_ALERTS ||
                    !dataService.getAlertDataService().userHasViewAlertsAccessRights()) {
                message += getString(R.string.exception_no_rights_message_append_alerts);
                addingMessages = true;
            }

            if (accessRight == NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT ||
                    !dataService.getErrorQueueDataService().userHasErrorQueueCountAccessRights()) {
                message += getString(R.string.exception_no_rights_message_append_errorqueuecount);
                addingMessages = true;
            }

            // When neither condition held, both parts are appended, so the message never ends at
            // the base text alone.
            if (!addingMessages) {
                message += getString(R.string.exception_no_rights_message_append_alerts);
                message += getString(R.string.exception_no_rights_message_append_errorqueuecount);
            }

        }

        return message;

    }

    @Override
    public void newBackgroundErrorQueueMessages() {
        showErrorIndicator();
        // Besides the badge, the shared flag asks the current screen to show its refresh banner.
        setShowingRefreshBanner(true);
    }

    @Override
    public void newBackgroundUnreadAlerts(int unreadAlerts) {
        showAlertIndicator(unreadAlerts);
    }

    @Override
    public void updatePageData() {
        // These callbacks assume a current fragment exists, which holds after initialiseTabHost
        // has attached the dashboard.
        getCurrentTabFragment().updatePageData();
    }

    @Override
    public void errorResponse() {
        getCurrentTabFragment().errorResponse();
    }

    @Override
    public void updateLastUpdatedTime() {
        getCurrentTabFragment().updateLastUpdatedTime();
    }

    @Override
    public void accessRightsDialogOnClick(DialogFragment dialog) {
        getCurrentTabFragment().accessRightsDialogOnClick(dialog);
    }

    @Override
    public void serverErrorDialogOnClick(DialogFragment dialog) {
        getCurrentTabFragment().serverErrorDialogOnClick(dialog);
    }

    @Override
    public void alertsUpdated(AlertData alertData) {

        DataService dataService = DataServiceImpl.getInstance();

        // The alerts badge is cleared when the user lacks view-alerts rights, so no count stays
        // visible for alerts they cannot open.
        if (!dataService.getAlertDataService().userHasViewAlertsAccessRights()) {
            hideAlertIndicator();
        }

    }

    @Override
    public void alertsInitialized() {

        // The flag is shared with errorQueueCountInitialized, so whichever callback arrives first
        // handles the deferred check and clears it. A check deferred until the alerts are
        // initialized was the error queue count's (its own count was initialized), and the other
        // way round.
        if (waitForInitialization) {
            noAccessRights(NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT);
            waitForInitialization = false;
        }

    }

    @Override
    public void errorQueueCountInitialized() {

        if (waitForInitialization) {
            // Mirrors alertsInitialized with the other right, then clears the shared flag so the
            // deferred check runs only once.
            noAccessRights(NoAccessRightsDialog.AccessRight.VIEW_ALERTS);
            waitForInitialization = false;
        }

    }

}
