/*
 * Immutable key made of an alert's id, state and severity; equals and hashCode both use all three
 * fields, so instances can be compared or kept in hash-based collections.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import org.apache.commons.lang3.StringUtils;

public class ReadAlert {

	private final String alertId;
	private final Alert.State state;
	private final AlertData.Severity severity;

	public ReadAlert(String alertId, Alert.State state, AlertData.Severity severity) {
		this.alertId = alertId;
		this.state = state;
		this.severity = severity;
	}

	public String getAlertId() {
		return alertId;
	}

	public Alert.State getState() {
		return state;
	}

	public AlertData.Severity getSeverity() {
		return severity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alertId == null) ? 0 : alertId.hashCode());
		result = prime * result + ((severity == null) ? 0 : severity.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ReadAlert) {
			ReadAlert other = (ReadAlert) obj;
			// The id is compared with StringUtils.equals, which treats two nulls as equal.
			if (StringUtils.equals(alertId, other.alertId)
					&& state.equals(other.state)
					&& severity.equals(other.severity)) {
				result = true;
			}
		}
		return result;
	}

}
