/*
 * Models one monitoring alert as an immutable value built from the constructor's arguments. It
 * offers read-only accessors and two views of the mnemonic: a display title and a lookup into the
 * Mnemomic enum. The nested State enum maps each alert state to a UI string resource, and Severity
 * comes from AlertData. compareTo defines a sort order: non-dismissed before dismissed, then
 * higher severity, then newer timestamp, so sorting a list with it puts the most urgent recent
 * alerts first.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class Alert implements Comparable<Alert>{


    /**
     * States of an alert
     *
     */
    public static enum State{

        ACTIVE,
        NEVER_ACTIVE,
        RESOLVED,
        USER_DISMISSED;

        /**
         * @return The string id for the state string used in UI.
         */
        public int getStateStringId(){
            // Resolves the resource id by switching on the constant; the default branch is reached
            // only by a constant with no case of its own, and it falls back to the unknown-state
            // string.
            int stringId;
            switch (this) {
                case ACTIVE:
                    stringId = R.string.common_active;
                    break;

                case USER_DISMISSED:
                    stringId = R.string.common_state_dismissed;
                    break;

                case NEVER_ACTIVE:
                    stringId = R.string.common_never_active;
                    break;

                case RESOLVED:
                    stringId = R.string.common_resolved;
                    break;

                default:
                    stringId = R.string.common_unknown;
                    break;
            }

            return stringId;
        }
    }

    /**
     * Every field is final and assigned once in the constructor; the parameters list is stored and
     * returned as the same reference that was passed in.
     */
    private final String id;
    private final String alertMnemonic;
    private final String alertDescription;
    private final State state;
    private final AlertData.Severity severity;
    private final DateTime timestamp;
    private final List<Parameters> parameters;
    private final ComponentInfo componentInfo;

    public Alert(final String id, final String alertMnemonic, final String description, final State state, final AlertData.Severity severity, final DateTime timestamp, final List<Parameters> parameters, final ComponentInfo componentInfo) {
        super();
        this.id = id;
        this.alertMnemonic = alertMnemonic;
        this.alertDescription = description;
        this.state = state;
        this.severity = severity;
        this.timestamp = timestamp;
        this.parameters = parameters;
        this.componentInfo = componentInfo;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return alertDescription;
    }

    public State getState() {
        return state;
    }

    public AlertData.Severity getSeverity() {
        return severity;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public List<Parameters> getParameters() {
        return parameters;
    }

    public ComponentInfo getComponentInfo() {
        return componentInfo;
    }

    public String getAlertMnemonic(){
        return alertMnemonic;
    }

    /*
     * Turns the mnemonic into a title: lower case, underscores replaced by spaces, first letter capitalised.
     */
    public String getAlertMnemonicFormattedTitle(){
        // Example: "LARGE_ROUTE_QUEUE" becomes "large route queue" and then "Large route queue". A
        // null mnemonic returns null, and the length check skips capitalising an empty string,
        // where substring(0, 1) would throw.
        String formattedString = alertMnemonic;
        if(formattedString != null){
            Locale defaultLocale = Locale.getDefault();
            formattedString = formattedString.toLowerCase(defaultLocale).replace("_", " ");
            if (formattedString.length() != 0) {
                formattedString = formattedString.substring(0, 1).toUpperCase(defaultLocale) + formattedString.substring(1);
            }
        }
        return formattedString;
    }

    public Mnemomic getAlertMnemonicEnum(){
        // Enum.valueOf matches only the exact, case-sensitive constant name and throws
        // IllegalArgumentException otherwise; that exception is swallowed, so an unknown or null
        // mnemonic yields null and callers must check for it.
        Mnemomic mnemomic = null;
        try{
            mnemomic = alertMnemonic == null ? null : Mnemomic.valueOf(alertMnemonic);
        }catch (IllegalArgumentException i){
        }
        return mnemomic;
    }

    /**
     * Alerts not dismissed by the user come before dismissed ones <br/>
     * Among non-dismissed alerts of different severity, the higher severity comes first <br/>
     * Otherwise the newer alert comes first
     */
    @Override
    public int compareTo(Alert alertToCompare) {
        // Equal timestamps give 0.
        int result = -1;
        // When both are dismissed, severity is ignored and the newer alert sorts first: if this
        // alert is later, the initial -1 stands, otherwise equal times give 0 and an earlier time
        // gives 1.
        if(state == State.USER_DISMISSED && alertToCompare.getState() == State.USER_DISMISSED){
            if(!timestamp.isAfter(alertToCompare.getTimestamp())){
                result = timestamp.isEqual(alertToCompare.getTimestamp()) ? 0 : 1;
            }
        }else if(state == State.USER_DISMISSED){
            result = 1;
        }else if(alertToCompare.getState() == State.USER_DISMISSED){
            result = -1;
        }else{
            // Same severity falls back to the same newest-first timestamp rule, so a later
            // timestamp on this alert gives -1.
            if(severity == alertToCompare.getSeverity()){
                if(!timestamp.isAfter(alertToCompare.getTimestamp())){
                    result = timestamp.isEqual(alertToCompare.getTimestamp()) ? 0 : 1;
                }
            }else {
                // ESCALATION ranks above ALARM, ALARM above WARNING and WARNING above NONE.
                if(severity.compareTo(alertToCompare.getSeverity()) > 0){
                    result = -1;
                }else{
                    result = 1;
                }
            }
        }
        return result;
    }
}
