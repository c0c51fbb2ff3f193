/*
 * Lists the alert mnemonics the app recognises, each with a display name, a threshold flag and a
 * component type of SYSTEM, COMMPOINT, ROUTE, WEBSERVICE or UNKNOWN. Alert.getAlertMnemonicEnum
 * maps a mnemonic string to a constant through valueOf. A constant's name must therefore match
 * that string exactly, and a string with no matching constant yields null there. The three
 * constructor values are stored once and read back through isThreshold, getDisplayName and
 * getEventType.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;

public enum Mnemomic {

    /**
     * System-wide alerts; in this run every constant except BACKUP_FAILED carries true for the
     * threshold flag.
     */
    TOO_MANY_MESSAGES_ON_ERROR_QUEUE("Large Error Queue",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    LARGE_ROUTE_QUEUE_IN_SYSTEM("Large Route Queue",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    TOO_MANY_MESSAGES_ON_HOLD_QUEUE("Large Hold Queue",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    HIGH_CPU_USAGE("High CPU Usage",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    BACKUP_FAILED("Backup Failed",false, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    LOW_AVAILABLE_JVM_MEMORY("Low JVM Memory",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    LARGE_COMMUNICATION_POINT_QUEUE_IN_SYSTEM("Large Communication Point Queue",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),

    /**
     * These message tracking alerts are typed as communication point alerts, not system ones.
     */
    MESSAGE_TRACKING_UNEXPECTED_RESPONSE("Unexpected Message Tracking Response",false, RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    MESSAGE_TRACKING_RESPONSE_TIMEOUT("Message Tracking Response Timeout",false, RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),

    HIGH_BASE_MEMORY("High Working Memory",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    LOW_DISK_SPACE("Low Disk Space",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    REST_API_CALL_REJECTED_WHEN_TOO_MANY_REQUESTS("REST API call rejected due to too many incoming requests",false, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    COMMUNICATION_POINTS_STOPPED_DUE_TO_LOW_DISK_SPACE("Communication Points Stopped Due To Low Disk Space",false, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    /**
     * CONFIGURATION_CHANGED and RHAPSODY_STARTING are typed UNKNOWN, so getEventType ties them to
     * no concrete component.
     */
    CONFIGURATION_CHANGED("Configuration Changed",false, RetrieveComponentStateAsynTask.ComponentType.UNKNOWN),
    GC_PAUSE_TIME_EXCEEDED_THRESHOLD("Long GC Pause",true, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    ROUTES_STOPPED_DUE_TO_LOW_DISK_SPACE("Routes Stopped Due To Low Disk Space",false, RetrieveComponentStateAsynTask.ComponentType.SYSTEM),
    COMPOINT_ISSUE_CLOSE_ON_USER_RESOLVE("This is a notification testing bunndle issue 3",false,RetrieveComponentStateAsynTask.ComponentType.UNKNOWN),
    RHAPSODY_STARTING("Rhapsody Starting",false,RetrieveComponentStateAsynTask.ComponentType.UNKNOWN),

    //Component Alerts - Mnemonics
    ROUTE_IDLE_TIME_EXCEEDS_THRESHOLD("Long Idle Time",true,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    /**
     * In the component group, the threshold flag is true for queue-size, idle-time, stuck-message,
     * slow-processing and unconnected alerts, and false for start, stop, restart, retry and
     * queue-message alerts.
     */
    COMMUNICATION_POINT_STOPPED("Communication Point Stopped",false,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    /**
     * LARGE_ROUTE_QUEUE and LARGE_COMMUNICATION_POINT_QUEUE both display "Large Queue". The
     * idle-time constants for route, web service and communication point all display "Long Idle
     * Time". Display names are therefore not unique, and only the constant or its component type
     * tells them apart.
     */
    LARGE_ROUTE_QUEUE("Large Queue",true,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    MESSAGE_POTENTIALLY_STUCK_IN_FILTER("Message Time In Filter Exceeded",true,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    ROUTE_STOPPED_IN_ERROR("Route Stopped In Error",false,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    COMMUNICATION_POINT_STARTED("Communication Point Started",false,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    WEB_SERVICE_CONNECTOR_RESTARTED("Web Service Connector Restarted",false,RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE),
    /**
     * Shares the "Error Queue Message" display name with
     * MESSAGE_SENT_TO_ERROR_QUEUE_BY_COMMUNICATION_POINT; the two differ in type, ROUTE versus
     * COMMPOINT.
     */
    MESSAGE_SENT_TO_ERROR_QUEUE_BY_ROUTE("Error Queue Message",false,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    WEB_SERVICE_STARTED("Web Service Started",false,RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE),
    SYSTEM_ISSUE_THRESHOLD_DONT_CLOSE_ON_USER_RESOLVE("This is a notification testing bunndle issue 1",false,RetrieveComponentStateAsynTask.ComponentType.UNKNOWN),
    SYSTEM_ISSUE_CLOSE_ON_USER_RESOLVE("This is a notification testing bunndle issue 2",false,RetrieveComponentStateAsynTask.ComponentType.UNKNOWN),
    MESSAGE_SENT_TO_ERROR_QUEUE_BY_COMMUNICATION_POINT("Error Queue Message",false,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    WEB_SERVICE_IDLE_TIME_EXCEEDS_THRESHOLD("Long Idle Time",true,RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE),
    LARGE_COMMUNICATION_POINT_QUEUE("Large Queue",true,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    COMMUNICATION_POINT_IDLE_TIME_EXCEEDS_THRESHOLD("Long Idle Time",true,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    WEB_SERVICE_RETRYING("Web Service Retrying",false,RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE),
    UNCONNECTED_RUNNING_COMMUNICATION_POINT("Unconnected Running Communication Point",true,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),

    SLOW_MESSAGE_PROCESSING("Slow Message Processing",true,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    /**
     * This is a separate constant from COMMUNICATION_POINT_STOPPED, and valueOf tells them apart
     * only by the full name.
     */
    COMMUNICATION_POINT_STOPPED_IN_ERROR("Communication Point Stopped In Error",false,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    COMMUNICATION_POINT_STARTED_OUT_OF_SCHEDULE("Communication Point Started Out Of Schedule",false,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    ROUTE_STARTED("Route Started",false,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    MESSAGE_POTENTIALLY_STUCK_SENDING("Message Potentially Stuck While Sending",true,RetrieveComponentStateAsynTask.ComponentType.COMMPOINT),
    MESSAGE_SENT_TO_HOLD_QUEUE_BY_ROUTE("Hold Queue Message",false,RetrieveComponentStateAsynTask.ComponentType.ROUTE),
    ROUTE_STOPPED("Route Stopped",false,RetrieveComponentStateAsynTask.ComponentType.ROUTE);

    private String displayName;
    private boolean threshold;
    /**
     * Despite its name, this holds a component type: getEventType returns the
     * RetrieveComponentStateAsynTask.ComponentType given for each constant.
     */
    private RetrieveComponentStateAsynTask.ComponentType eventType;

    /**
     * Enum constructors are implicitly private; each constant above calls this one once, at class
     * initialisation, with its three values.
     */
    private Mnemomic(String displayName , boolean threshold , RetrieveComponentStateAsynTask.ComponentType eventType) {
        this.displayName = displayName;
        this.threshold = threshold;
        this.eventType = eventType;
    }

    public boolean isThreshold() {
        return threshold;
    }

    public String getDisplayName() {
        return displayName;
    }

    public RetrieveComponentStateAsynTask.ComponentType getEventType() {
        return eventType;
    }
}
