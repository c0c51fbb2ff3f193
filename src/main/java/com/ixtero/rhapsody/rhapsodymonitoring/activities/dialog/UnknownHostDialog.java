package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * Alert with fixed text for an unknown host. Unlike UnauthorisedDialog it reads no arguments. The
 * host activity has to implement UnknownHostDialogListener.
 */
public class UnknownHostDialog extends DialogFragment {

    private UnknownHostDialogListener listener;

    public interface UnknownHostDialogListener {
        public void unknownHostDialogOnClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as UnknownHostDialogListener so we can send events to it
            listener = (UnknownHostDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.exception_unknown_host_title))
                .setMessage(getString(R.string.exception_unknown_host_message))
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The fragment itself goes to the host, which decides what follows the OK
                        // click.
                        listener.unknownHostDialogOnClick(UnknownHostDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
