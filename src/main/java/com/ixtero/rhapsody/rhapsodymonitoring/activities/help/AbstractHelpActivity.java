/*
 * Base class for the help screens. It gives every callback the shared activity base requires an
 * empty body or a fixed answer, since these screens react to none of those alert, error-queue or
 * refresh events. Its only active behaviour is reporting each screen start to analytics and
 * dismissing the access-rights and server-error dialogs when their button is pressed.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.help;

import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.AbstractActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;

@SuppressWarnings("ConstantConditions")
public class AbstractHelpActivity extends AbstractActivity {

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from another screen, so each visit is reported.
        // The reported name is the class name without "Activity", e.g. HelpVideo for
        // HelpVideoActivity.
        AppGoogleAnalytics.activityStart(this.getClassName());
    }

    @Override
    public void newBackgroundUnreadAlerts(int unreadCount) {
        // no-op
    }

    @Override
    public void newBackgroundErrorQueueMessages() {
        // no-op
    }

    @Override
    public void updatePageData() {
        // no-op
    }

    @Override
    public void errorResponse() {
        // no-op
    }

    @Override
    public void updateLastUpdatedTime() {
        // no-op
    }

    @Override
    public void accessRightsDialogOnClick(DialogFragment dialog) {
        //Dismiss no need for further action
        dialog.dismiss();
    }

    @Override
    public void serverErrorDialogOnClick(DialogFragment dialog){
        //Dismiss no need for further action
        dialog.dismiss();
    }

    @Override
    public boolean showAccessRightsMessage(NoAccessRightsDialog.AccessRight accessRight) {
        // Returns false for every access right, and the matching message below is null.
        return false;
    }

    @Override
    public String noAccessRightMessage(NoAccessRightsDialog.AccessRight accessRight) {
        return null;
    }

    @Override
    public void errorQueueCountInitialized() {
        // no-op
    }

    @Override
    public void alertsInitialized() {
        // no-op
    }

    /**
     * Removes every occurrence of "Activity" from the simple class name, so HelpContentActivity
     * becomes HelpContent.
     */
    private String getClassName(){
        String className = this.getClass().getSimpleName();
        if (className != null){
            className = className.replace("Activity","");
        }
        return className;
    }
}
