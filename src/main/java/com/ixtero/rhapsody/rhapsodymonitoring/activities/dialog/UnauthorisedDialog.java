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
 * Alert shown for an unauthorised response. The host activity has to implement
 * UnauthorisedDialogListener to receive the OK click.
 */
public class UnauthorisedDialog extends DialogFragment {

    /**
     * Argument key for a message that replaces the default unauthorised text.
     */
    public static final String UNAUTHORIZED_EXCEPTION_MESSAGE = "Unauthorized_Exception_Message";

    private UnauthorisedDialogListener listener;

    public interface UnauthorisedDialogListener {
        public void unauthorizedDialogOnClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as UnauthorisedDialogListener so we can send events to it
            listener = (UnauthorisedDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            AppLog.e("Class cast exception, activity does not implement listener", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = getString(R.string.exception_unauthorised_message);

        // Without arguments, or without this key, the string resource text is kept, so callers may
        // show the dialog with no Bundle.
        if (getArguments() != null && getArguments().getString(UNAUTHORIZED_EXCEPTION_MESSAGE)!=null){
            message = getArguments().getString(UNAUTHORIZED_EXCEPTION_MESSAGE);
        }


        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.exception_unauthorised_title))
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes this fragment back so the host can act on it, for example by
                        // dismissing it.
                        listener.unauthorizedDialogOnClick(UnauthorisedDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
