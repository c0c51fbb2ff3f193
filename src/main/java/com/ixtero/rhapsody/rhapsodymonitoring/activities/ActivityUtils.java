/*
 * Helpers shared by the activities: checking that a text field is filled in, choosing the drawable
 * for one alert or a list of alerts, and testing network connectivity. A static flag shared by all
 * instances records whether the no-network dialog should be shown; AbstractActivity reads it
 * before showing that dialog and clears it when the user acknowledges the dialog. The string
 * constants are intent action and extra keys.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert.State;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData.Severity;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import java.util.List;

public class ActivityUtils {

    public static final String ALERT_ACTION = "ALERT";
    public static final String ERROR_QUEUE_ACTION = "ERRORQUEUE";
    public static final String ACTION = "ACTION";
    public static final String ALERT_ID = "AlERT_ID";
    public static final String SHOW_NEW_ERROR_NOTIFICATION = "SHOW_NEW_ERROR_NOTIFICATION";
    /**
     * Static, so one value is shared by every caller; it starts false, so the no-network dialog
     * stays hidden until setNeedsToNotifyNoNetwork(true) is called.
     */
    private static boolean needsToNotifyNoNetwork = false;

    /**
     * Trims before comparing, so a field holding only spaces counts as empty; focus then moves to
     * it, a short toast shows the message, and true is returned.
     */
    public boolean requestFocusIfEmpty(Context context, TextView input, String message) {
        boolean isEmpty = false;
        String stringValue = input.getText().toString();
        if (stringValue.trim().equals("")) {
            // Get user to fill out field
            input.requestFocus();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Unlike requestFocusIfEmpty this does not trim, so a password made only of spaces counts as
     * filled in.
     */
    public boolean requestFocusForPasswordIfEmpty(Context context, TextView input, String message) {
        boolean isEmpty = false;
        String stringValue = input.getText().toString();
        if (stringValue.equals("")) {
            // Get user to fill out field
            input.requestFocus();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * A null alert logs an error and returns 0; a user-dismissed alert gets the grey icon whatever
     * its severity; otherwise the severity picks the icon.
     */
    public int getAlertIcon(Alert alert) {
        int icon = 0;
        if (alert == null) {
            AppLog.e(ActivityUtils.class.getName() + ": Null alert while resolving alert icon.");
        } else {
            if (alert.getState() == State.USER_DISMISSED){
                icon = R.drawable.alarm_grey;
            }
            else{
                Severity severity = alert.getSeverity();
                icon = getAlertIconFromSeverity(severity);
            }
        }
        return icon;
    }

    /**
     * Keeps the greatest severity, by Severity's compareTo, among alerts not dismissed by the
     * user; starting from NONE, an empty or fully dismissed list gives the grey icon.
     */
    public int getAlertsIcon(List<Alert> alerts) {
        Severity highestSeverity = Severity.NONE;
        for (Alert alert : alerts) {
            if (!alert.getState().equals(State.USER_DISMISSED) && alert.getSeverity().compareTo(highestSeverity) > 0) {
                highestSeverity = alert.getSeverity();
            }
        }
        return getAlertIconFromSeverity(highestSeverity);
    }

    /**
     * NONE shares the grey drawable used for dismissed alerts; a severity with no case here leaves
     * the icon at 0.
     */
    private int getAlertIconFromSeverity(Severity severity){

        int icon = 0;
        switch (severity) {
            case ALARM:
                icon = R.drawable.alarm;
                break;
            case ESCALATION:
                icon = R.drawable.escalation;
                break;
            case WARNING:
                icon = R.drawable.warning;
                break;
            case NONE:
                icon = R.drawable.alarm_grey;
                break;
        }
        return icon;
    }

    /**
     * True as soon as any network reports CONNECTED; false when the service, its list or every
     * network is not connected.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager connectiviy = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectiviy != null) {
            NetworkInfo[] info = connectiviy.getAllNetworkInfo();
            if (info != null)
                for (NetworkInfo i : info)
                    if (i.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    public static boolean needsToNotifyNoNetwork() {
        return needsToNotifyNoNetwork;
    }

    public static void setNeedsToNotifyNoNetwork(boolean needsToNotifyNoNetwork) {
        ActivityUtils.needsToNotifyNoNetwork = needsToNotifyNoNetwork;
    }
}
