/*
 * Shared steps of the login, logout and failure tests, driving the real LoginActivity under
 * Robolectric. A login is started with AppTestSupport.tapLogin, and the tests then poll for a
 * DialogFragment by tag. loginEndsIn also answers the trust dialog with its positive button on the
 * way. changeEngine goes through the Settings screen and the server-details preference, then
 * brings the login screen back through the full lifecycle. The remaining helpers read a dialog's
 * message, click its buttons while draining the main looper, and assert what the form looks like
 * once a failure's OK has been pressed.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps of the login jobs shared by their tests: the dialog a login ends in, its screenshot, and
 * the form's state after its OK.
 */
final class LoginSteps {

    /**
     * Holds only static steps, so it is never instantiated.
     */
    private LoginSteps() {
    }

    /** Taps Login and waits for the dialog under the tag; returns its window's dialog. */
    static Dialog loginShows(LoginActivity login, String user, String password, String tag) throws Exception {
        // Answers no trust dialog, so it suits cases where no connection reaches a certificate
        // check.
        AppTestSupport.tapLogin(login, user, password);
        return dialog(login, tag);
    }

    /**
     * Taps Login and waits for the dialog under the tag, trusting the certificate on the way where
     * the trust dialog shows (each user trusts it once).
     */
    static Dialog loginEndsIn(final LoginActivity login, String user, String password, final String tag) throws Exception {
        // Each round waits, within waitUntil's limit, for either the target dialog or the trust
        // dialog. If the trust dialog shows, its positive button trusts the certificate and the
        // loop waits again; the loop ends only when the target tag shows.
        AppTestSupport.tapLogin(login, user, password);
        // A one-element array carries out of the Callable which tag was found, since the anonymous
        // class cannot assign a local.
        final String[] shown = new String[1];
        do {
            waitUntil(tag, new Callable<Boolean>() {
                public Boolean call() {
                    // The target tag is checked first, so if both dialogs show, the loop ends
                    // rather than trusting again.
                    for (String candidate : new String[] {tag, "showServerTrust"}) {
                        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(candidate);
                        // A fragment can stay registered after its dialog was dismissed, so only a
                        // dialog that is still showing counts.
                        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                            shown[0] = candidate;
                            return true;
                        }
                    }
                    return false;
                }
            });
            if (!shown[0].equals(tag)) {
                // The positive button of the trust dialog is the one that trusts the certificate.
                click(dialog(login, shown[0]), AlertDialog.BUTTON_POSITIVE);
            }
        } while (!shown[0].equals(tag));
        return dialog(login, tag);
    }

    /** Enters another engine address through the login screen's Settings button. */
    static void changeEngine(ActivityController<LoginActivity> login, String host, String port) {
        // Opens Settings from the login screen and edits the server details. It then closes the
        // settings screen and restarts the login screen, which must be idle before the next Login
        // tap.
        login.get().findViewById(R.id.set_up_server).performClick();
        ActivityController<ApplicationSettingsActivity> settings = AppTestSupport.startedActivity(login.get(), ApplicationSettingsActivity.class);
        // The login screen is paused and stopped as it would be under the settings screen, which
        // the restart() below requires.
        login.pause().stop();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        AppTestSupport.clickPreference(fragment, "settingsServerDetails");
        Dialog dialog = AppTestSupport.shownDialog();
        ((EditText) dialog.findViewById(R.id.preference_server_url)).setText(host);
        ((EditText) dialog.findViewById(R.id.preference_server_port)).setText(port);
        // The positive button saves the new host and port.
        AppTestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The settings screen is destroyed so that it does not stay open behind the next steps.
        settings.pause().stop().destroy();
        login.restart().start().resume();
        // Runs the work posted during resume before the caller taps Login.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog under the tag and returns it. */
    static Dialog dialog(LoginActivity login, String tag) throws Exception {
        // The wait for the tagged fragment happens in AppTestSupport.waitForDialog; this returns
        // the fragment's Dialog.
        DialogFragment fragment = AppTestSupport.waitForDialog(login, tag);
        return fragment.getDialog();
    }

    /** The message of a shown AlertDialog. */
    static String message(Dialog dialog) {
        // Reads the message through the AlertDialog's standard message view, so it fits only
        // AlertDialogs.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void shot(Dialog dialog, String name) throws Exception {
        // The decor view covers the whole dialog window. The path is relative to the working
        // directory, and a name such as failure-unknownHost gives
        // target/screenshots/failure-unknownHost.png.
        AppTestSupport.screenshot(dialog.getWindow().getDecorView(), new File("target/screenshots/" + name + ".png"));
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Drains the main looper so that the button's dismissal and the form reset are done before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form after a failure's OK: no dialog left, username kept, password empty, Login enabled. */
    static void assertFormReset(LoginActivity login, String user) {
        // The shown-dialog list keeps dialogs that were dismissed, so each one is checked for
        // still showing. The message and owner are added to the failure text to name the dialog
        // left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a dialog still shows: " + dialog + " " + (dialog.findViewById(android.R.id.message) == null ? "" : message(dialog)) + " " + dialog.getOwnerActivity(), dialog.isShowing());
        }
        assertEquals(user, ((TextView) login.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 20000 ms for every wait of these steps.
        AppTestSupport.waitFor(what, 20000, condition);
    }

    /** Waits until the tabs' first calls (the error queue's first search included) are done. */
    static void waitForTabsLoaded() throws Exception {
        // Waits until both the error queue's count is initialised and AppTestSupport reports no
        // calls pending.
        waitUntil("the tabs' first calls", new Callable<Boolean>() {
            public Boolean call() {
                return DataServiceImpl.getInstance().getErrorQueueDataService().isErrorQueueCountInitialized()
                        && AppTestSupport.callsDone();
            }
        });
    }

    static boolean startedNothing(ActivityController<LoginActivity> login) {
        // peek leaves the started intent in place, so a later startedActivity can still check it.
        return shadowOf(login.get()).peekNextStartedActivity() == null;
    }
}
