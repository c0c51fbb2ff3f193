/*
 * Base for tab fragments: on creation it has the hosting TabActivity set up its dialogs and takes
 * the shared data service, reports start and stop to analytics, and leaves dialog clicks, error
 * handling and page refresh to subclasses.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.fragments.LastUpdatedTimeFragment;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

public abstract class AbstractTabFragment extends Fragment {

    protected DataService dataService;
    protected ActivityUtils utils;

    public void updateLastUpdatedTime() {
        // The cast assumes the fragment manager holds a LastUpdatedTimeFragment under this id.
        LastUpdatedTimeFragment lastUpdatedFragment =
                (LastUpdatedTimeFragment) getFragmentManager().findFragmentById(R.id.fragmet_lastUpdated);
        lastUpdatedFragment.updateLastUpdatedTime(getActivity().getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TabActivity) getActivity()).setupDialogs();
        utils = new ActivityUtils();
        // Tabs share one service instance through the getInstance singleton.
        dataService = DataServiceImpl.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppGoogleAnalytics.activityStart(getClassName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop passes the fragment itself, while start passes the derived name.
        AppGoogleAnalytics.activityStop(this);
    }

    private String getClassName() {
        String className = this.getClass().getSimpleName();
        if (className != null) {
            // Removes every "Tab", so "StatusTab" becomes "Status".
            className = className.replace("Tab", "");
        }
        return className;
    }

    public void logout() {
        dataService.logout();
    }

    public abstract void accessRightsDialogOnClick(DialogFragment dialog);
    public abstract void errorResponse();
    public abstract void serverErrorDialogOnClick(DialogFragment dialog);
    public abstract void updatePageData();

}
