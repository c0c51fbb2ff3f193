/*
 * Immutable value holder for one alert row: the alert id used for read-state lookups, an icon
 * resource id, title, optional description, timestamp and a read flag.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

import org.joda.time.DateTime;

public class AlertListData implements AbstractAlertListData {

	private final String alertId;
    private final int iconId;
    private final String title;
    private final String description;
    private final DateTime timestamp;
    private final boolean read;
    
    /**
     * Values are stored as given with no checks; AlertListAdapter needs a non-null timestamp but
     * copes with a null description.
     */
    public AlertListData(final String alertId, final int iconId, final String title, final String description, final DateTime timestamp, final boolean read) {
        this.alertId = alertId;
        this.iconId = iconId;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.read = read;
    }

    public String getAlertId() {
    	return alertId;
    }
    
    public int getIconId() {
        return iconId;
    }
    
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getTime() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }
    
}
