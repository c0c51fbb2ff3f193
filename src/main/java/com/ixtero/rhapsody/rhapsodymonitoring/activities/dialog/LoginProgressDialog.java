package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * This class provides the dialog that is displayed when the app attempts to
 * log in to a server.
 */
public class LoginProgressDialog extends ProgressDialog {
    public LoginProgressDialog(Context context) {
        super(context);
    }

    /**
     * Consume all touch events so that touching the dialog does not cancel it.
     */
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true marks every touch handled, so touches never reach Dialog's cancel
        // handling.
        return true;
    }

    /**
     * Ignore the back button so the dialog stays open.
     */
    public void onBackPressed() {
        // Not calling super keeps back from cancelling.
        return;
    }
}
