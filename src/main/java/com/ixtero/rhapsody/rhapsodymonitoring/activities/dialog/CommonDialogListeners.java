package com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog;

/**
 * The common dialog listeners that allow common dialogs to be shown.
 */
public interface CommonDialogListeners extends 
								NoAccessRightsDialog.NoAccessRightsDialogListener,
								UnauthorisedDialog.UnauthorisedDialogListener,
								TooManyRequestsDialog.TooManyRequestsDialogListener,
								TimeoutDialog.TimoutDialogListener,
								ServerErrorDialog.ServerErrorDialogListener,
								NoNetworkDialog.NoNetworkDialogListener {
}
