/*
 * Shows the error queue as a list of message rows, ended by one row that either loads the next
 * page or restarts the search. onStart registers the fragment with the error queue data service
 * and builds an empty list. onResume asks the service to resend its cached results, which arrive
 * in errorQueueMessagesUpdated; that method rebuilds every row and then shows the list in place of
 * the loading view. The saved scroll position lets the list return to where the user was after
 * paging or coming back to the tab. The refresh-banner flag is kept on the TabActivity, so it
 * survives tab switches, and it is cleared again by a full refresh.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ResultSetExpiredDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ErrorQueueListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.ErrorMessageAdapter;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.ErrorMessageData;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.ErrorMessageDataDisplayItem;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.lists.ErrorMessageShowMoreData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;
import com.ixtero.rhapsody.rhapsodymonitoring.fragments.LastUpdatedTimeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Error message list page.
 */
public class ErrorQueueTab extends AbstractTabFragment implements ResultSetExpiredDialog.ResultSetExpiredDialogListener,
        ErrorQueueListener {

    /**
     * Holds message rows followed by at most one ErrorMessageShowMoreData row. The click handler
     * and resultSetExpiredDialogOnCancelClick treat the last item as that row.
     */
    private ErrorMessageAdapter adapter;

    private ProgressBar listProgressBar;

    private ListView listview;

    /**
     * Set in onStop and before loading the next page, and cleared on a full refresh, so a new
     * search starts at the top while paging keeps its place.
     */
    private Parcelable listPosition;

    /**
     * Shown, and errorListLoading hidden, once the first results have been applied.
     */
    private RelativeLayout errorList;

    private RelativeLayout errorListLoading;

    /**
     * Made visible when new messages arrive in the background, and hidden by updatePageData.
     */
    private LinearLayout errorRefreshBanner;

    private View errorRefreshBannerDropShadow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.activity_errormessages, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        dataService.getErrorQueueDataService().registerErrorQueueListener(this);

        listProgressBar = (ProgressBar) getActivity().findViewById(R.id.errormessages_progressBar);
        errorRefreshBanner = (LinearLayout) getActivity().findViewById(R.id.errormessages_update_banner);
        errorRefreshBannerDropShadow = getActivity().findViewById(R.id.errormessage_banner_dropshadow);

        ((TabActivity) getActivity()).markDialogsAsUnshown();

        setupListView();
        setupClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is empty after onStart, so cached results are replayed through
        // errorQueueMessagesUpdated to refill it without a new search.
        dataService.getErrorQueueDataService().sendCachedErrorMessagesToListeners();

        // The banner state lives on the activity, so a banner raised while this tab was stopped is
        // shown again when it returns.
        if (((TabActivity) getActivity()).isShowingRefreshBanner()) {
            errorRefreshBanner.setVisibility(LinearLayout.VISIBLE);
            errorRefreshBannerDropShadow.setVisibility(View.VISIBLE);
            ((TabActivity) getActivity()).showErrorIndicator();
        } else {
            ((TabActivity) getActivity()).hideErrorIndicator();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        dataService.getErrorQueueDataService().unregisterErrorQueueListener(this);

        // Store list position
        listPosition = listview.onSaveInstanceState();
    }

    /**
     * Sets up the list of error messages
     */
    private void setupListView() {
        // A new empty adapter is created on each onStart, and the earlier rows are dropped until
        // the cached results are sent again.
        adapter = new ErrorMessageAdapter(getActivity(), new ArrayList<>());
        listview = (ListView) getActivity().findViewById(R.id.errormessages_listview);
        listview.setAdapter(adapter);

        errorList = (RelativeLayout) getActivity().findViewById(R.id.errormessages);
        errorListLoading = (RelativeLayout) getActivity().findViewById(R.id.errormessages_loading);

        View empty = getActivity().findViewById(R.id.errormessages_empty);
        // The empty view takes the list's place whenever the adapter has no rows.
        listview.setEmptyView(empty);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ErrorMessageDataDisplayItem data = (ErrorMessageDataDisplayItem) parent.getItemAtPosition(position);

                // Only the trailing show-more or reload row reacts to taps; message rows do
                // nothing.
                if (data instanceof ErrorMessageShowMoreData) {
                    if (!utils.isConnected(getActivity().getApplicationContext())) {
                        ActivityUtils.setNeedsToNotifyNoNetwork(true);
                        ((TabActivity) getActivity()).noInternetConnection();
                    } else {

                        ErrorMessageShowMoreData showMoreData = (ErrorMessageShowMoreData) data;

                        // If list item is progress bar, do nothing.
                        if (!showMoreData.isShowProgressBar()) {
                            // A true show-more value fetches the next page and saves the scroll
                            // position to restore after the update. A false value restarts the
                            // whole search.
                            if (showMoreData.isShowMore()) {
                                dataService.getErrorQueueDataService().getNextErrorQueueMessages();
                                listPosition = listview.onSaveInstanceState();
                            } else {
                                updatePageData();
                            }

                            // Update list
                            ErrorMessageDataDisplayItem row = adapter.getItem(adapter.getCount() - 1);
                            adapter.remove(row);
                            adapter.add(new ErrorMessageShowMoreData(showMoreData.isShowMore(), showMoreData.getShownCount(), true));
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets up click listener on the banner new messages are available.
     */
    private void setupClickListeners() {
        // Tapping the new-messages banner runs the same full refresh as the reload row.
        getActivity().findViewById(R.id.errormessages_update_banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePageData();
            }
        });
    }

    @Override
    public void updatePageData() {
        if (utils.isConnected(getActivity().getApplicationContext())) {
            // Restarts the error queue search and also reloads alerts; results arrive through the
            // listener callbacks.
            dataService.getErrorQueueDataService().startErrorQueueSearch();
            dataService.getAlertDataService().getAlerts();
            ((TabActivity) getActivity()).hideErrorIndicator();
            // Clearing the saved position keeps the refreshed results from reopening at an old
            // scroll offset.
            listPosition = null;

            ((TabActivity) getActivity()).setShowingRefreshBanner(false);
            // Hides the banner and clears the activity's flag together, so onResume does not show
            // it again.
            errorRefreshBanner.setVisibility(LinearLayout.GONE);
            errorRefreshBannerDropShadow.setVisibility(View.GONE);
        } else {
            ((TabActivity) getActivity()).noInternetConnection();
        }
    }

    @Override
    public void errorQueueCountInitialized() {
        // NOT IN USE
    }

    @Override
    public void errorQueueCountUpdated(int errorCount) {
        // A count change here only refreshes the last-updated fragment, found by its id in the
        // fragment manager.
        LastUpdatedTimeFragment lastUpdatedFragment = (LastUpdatedTimeFragment) getFragmentManager().findFragmentById(R.id.fragmet_lastUpdated);
        lastUpdatedFragment.updateLastUpdatedOfflineText();
    }

    /**
     * When the error queue messages are updated with data from server
     */
    @Override
    public void errorQueueMessagesUpdated(List<SearchResult> errorQueueResults, boolean searchContinues) {
        // Access rights are checked first; without them the no-rights dialog is shown and the list
        // and loading views are left as they were.
        if (!dataService.getErrorQueueDataService().userHasErrorQueueSearchAccessRights()) {
            ((TabActivity) getActivity()).noAccessRights(NoAccessRightsDialog.AccessRight.ERRORQUEUECOUNT);
        } else {
            // The list is rebuilt from the full result list on each update, not appended to.
            adapter.clear();

            // Error Queue messages
            if (errorQueueResults != null) {
                for (SearchResult result : errorQueueResults) {
                    // A missing destination or component is shown with the common unknown string.
                    String nextDestination = getString(R.string.common_unknown);

                    if (result.getNextDestination() != null) {
                        nextDestination = result.getNextDestination().getName();
                    }

                    if (result.getComponent() != null) {
                        adapter.add(new ErrorMessageData(result.getComponent().getName(), nextDestination, result.getTimestamp()));
                    } else {
                        adapter.add(new ErrorMessageData(getString(R.string.common_unknown), nextDestination, result.getTimestamp()));
                    }
                }

                // The trailing row is added only when there are results. For example, 20 results
                // with searchContinues true give 20 message rows and then a show-more row with a
                // shown count of 20. With searchContinues false, that row restarts the search
                // instead.
                if (errorQueueResults.size() != 0) {
                    ErrorMessageShowMoreData showMoreData = new ErrorMessageShowMoreData(searchContinues, errorQueueResults.size(), false);
                    adapter.add(showMoreData);
                }
            }

            adapter.notifyDataSetChanged();

            // Data updated
            listProgressBar.setVisibility(View.INVISIBLE);

            // Scroll to the right position if there's any
            if (listPosition != null) {
                // Restores the scroll position only when one was saved, that is after paging or
                // after the tab was stopped.
                listview.onRestoreInstanceState(listPosition);
            }

            updateLastUpdatedTime();

            // The loading view stays until the first successful update, then the list takes its
            // place.
            errorListLoading.setVisibility(RelativeLayout.GONE);
            errorList.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    @Override
    public void newBackgroundErrorQueueMessages() {

        ((TabActivity) getActivity()).setShowingRefreshBanner(true);

        // Show the refresh banner
        errorRefreshBanner.setVisibility(LinearLayout.VISIBLE);
        errorRefreshBannerDropShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a dialog when the server reports that the error queue result set has expired.
     */
    @Override
    public void resultSetExpired() {
        // The dialog cannot be dismissed without a choice, so one of its two callbacks always
        // runs.
        DialogFragment df = new ResultSetExpiredDialog();
        df.setCancelable(false);
        df.show(getFragmentManager(), "resultSetExpired");
    }

    @Override
    public void errorResponse() {
        // Any error response from the service ends the session.
        logout();
    }

    /**
     * Called when the user confirms the dialog about missing access rights; returns to the dashboard.
     */
    @Override
    public void accessRightsDialogOnClick(DialogFragment dialog) {
        // Without error queue access this tab has nothing to show, so it returns to the dashboard.
        dialog.dismiss();
        ((TabActivity) getActivity()).goToTab(TabActivity.TAB_DASHBOARD);
    }

    @Override
    public void serverErrorDialogOnClick(DialogFragment dialog) {
        //NOT IN USE
    }

    // Events from the result expired dialog
    @Override
    public void resultSetExpiredDialogOnRefreshClick(DialogFragment dialog) {
        dialog.dismiss();
        // Refresh restarts the search, because the expired result set can no longer be paged.
        updatePageData();
    }

    @Override
    public void resultSetExpiredDialogOnCancelClick(DialogFragment dialog) {
        dialog.dismiss();

        // Cancel turns the trailing row into a reload row with the same shown count and no
        // progress bar, so the user can start a new search later. This assumes the last row is a
        // show-more row.
        ErrorMessageShowMoreData showMore = (ErrorMessageShowMoreData) adapter.getItem(adapter.getCount() - 1);
        adapter.remove(showMore);
        adapter.add(new ErrorMessageShowMoreData(false, showMore.getShownCount(), false));

        adapter.notifyDataSetChanged();
    }
}
