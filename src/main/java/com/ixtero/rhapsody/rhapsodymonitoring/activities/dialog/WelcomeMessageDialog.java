/*
 * Builds a welcome alert whose only button, a neutral one labelled with the settings string, hands
 * the click back to the host activity. onAttach stores the host as the listener before the dialog
 * is built in onCreateDialog, and the button's handler later calls that stored reference.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

public class WelcomeMessageDialog extends DialogFragment {

    /**
     * Set in onAttach; when the host does not implement the interface, the cast fails, an error is
     * logged and this field keeps its previous value, which is null on a new fragment.
     */
    private WelcomeMessageDialogListener listener;

    /**
     * Host activities implement this to decide what happens when the settings button is pressed;
     * the dialog passes itself so the host can dismiss or inspect it.
     */
    public interface WelcomeMessageDialogListener {
        public void welcomeMessageDialogOnSettingsClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as WelcomeMessageDialogListener so we can send events to it
            listener = (WelcomeMessageDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            AppLog.e("Class cast exception, activity does not implement listener", e);

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title and message both come from string resources, so the text follows the device
        // locale.
        builder.setTitle(getString(R.string.welcome_message_screen_label))
                .setMessage(getString(R.string.welcome_message_text))
                .setNeutralButton(getString(R.string.welcome_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the fragment rather than the DialogInterface the click supplied,
                        // because that is what the listener signature expects.
                        listener.welcomeMessageDialogOnSettingsClick(WelcomeMessageDialog.this);
                    }
                });

        return builder.create();
    }

}
