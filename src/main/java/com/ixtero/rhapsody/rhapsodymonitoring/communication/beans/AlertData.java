package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

import java.util.Iterator;
import java.util.List;

/**
 * Holds a highest severity and a total count as supplied. The per-severity counts of non-dismissed
 * alerts are derived from the alert list.
 */
public class AlertData{

    public static enum Severity{

        NONE,
        WARNING,
        ALARM,
        ESCALATION;

        public int getSeverityStringId(){
            int stringId;
            switch (this) {
                case ESCALATION:
                    stringId = R.string.common_escalation;
                    break;

                case ALARM:
                    stringId = R.string.common_alarm;
                    break;

                case WARNING:
                    stringId = R.string.common_warning;
                    break;

                // NONE, and any severity added later, map to the unknown string.
                default:
                    stringId = R.string.common_unknown;
                    break;
            }

            return stringId;
        }
    }

    private final int alertCount;
    private final Severity highestSeverity;
    private final List<Alert> alerts;
    private int esculationCount, alarmCount, warningCount;
    /**
     * Set after the first count pass and never reset. The list must not change after any count
     * getter has been called, or the counts go stale.
     */
    private boolean alertCountsCalculated;

    public AlertData(Severity higghestSeverity , int alertCount , List<Alert> alerts){
        highestSeverity = higghestSeverity;
        // Stored as given, not derived from alerts. It can differ from the list size and from the
        // sum of the per-severity counts.
        this.alertCount = alertCount;
        this.alerts = alerts;
        alertCountsCalculated = false;
    }

    public Severity getHigghestSeverity() {
        return highestSeverity;
    }

    public int getAlertCount() {
        return alertCount;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    /**
     * Gets the number of alerts which are in {@link AlertData.Severity#ALARM} severity and not in {@link Alert.State#USER_DISMISSED} state <br/>
     *
     * @return number of alert which are in {@link AlertData.Severity#ALARM} severity and not in {@link Alert.State#USER_DISMISSED} state
     */
    public int getAlarmsCount() {
        if(!alertCountsCalculated){
            updatenumberOfActiveAlertsPerSeverity();
        }
        return alarmCount;
    }

    /**
     * Gets the number of alerts which are in {@link AlertData.Severity#ESCALATION} severity and not in {@link Alert.State#USER_DISMISSED} state <br/>
     *
     * @return number of alerts which are in {@link AlertData.Severity#ESCALATION} severity and not in {@link Alert.State#USER_DISMISSED} state
     */
    public int getEscalationsCount() {
        if(!alertCountsCalculated){
            updatenumberOfActiveAlertsPerSeverity();
        }
        return esculationCount;
    }

    /**
     * Gets the number of alerts which are in {@link AlertData.Severity#WARNING} severity and not in {@link Alert.State#USER_DISMISSED} state <br/>
     *
     * @return number of alerts which are in {@link AlertData.Severity#WARNING} severity and not in {@link Alert.State#USER_DISMISSED} state
     */
    public int getWarningsCount() {
        if(!alertCountsCalculated){
            updatenumberOfActiveAlertsPerSeverity();
        }
        return warningCount;
    }

    /**
     * Method to calculate and update the number of alerts which are in {@link AlertData.Severity#WARNING}, {@link AlertData.Severity#ESCALATION} and
     * {@link AlertData.Severity#ALARM} severity and not in {@link Alert.State#USER_DISMISSED} state
     *
     */
    private void updatenumberOfActiveAlertsPerSeverity(){
        // Reset first so the counts come from this pass alone. The list must be non-null. Alerts
        // with NONE severity fall into no bucket.
        esculationCount = 0;
        alarmCount = 0;
        warningCount = 0;
        Alert alert;
        for ( Iterator < Alert > iterator = alerts.iterator(); iterator.hasNext( ); ){
            alert = iterator.next();
            if(alert.getState() != Alert.State.USER_DISMISSED){
                switch (alert.getSeverity()){

                    case ESCALATION: esculationCount++;
                        break;

                    case ALARM: alarmCount++;
                        break;

                    case WARNING: warningCount++;
                        break;

                    default:    break;
                }
            }
        }

        alertCountsCalculated = true;
    }
}
