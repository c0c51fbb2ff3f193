/*
 * Immutable request holding an initial severity string, a suspend time in minutes and a change
 * action.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

public class UpdateAlertStateBean {

	private final String initialSeverity;
	private final int suspendMinutes;
	private final String changeAction;

	public UpdateAlertStateBean(String initialSeverity, int suspendMinutes, ChangeAction changeAction) {
		this.initialSeverity = initialSeverity;
		this.suspendMinutes = suspendMinutes;
		// The action is stored as the enum constant's name, so getChangeAction returns DISMISS or
		// REACTIVATE; a null action throws NullPointerException here.
		this.changeAction = changeAction.name();
	}

	public String getInitialSeverity() {
		return initialSeverity;
	}

	public int getSuspendMinutes() {
		return suspendMinutes;
	}

	public String getChangeAction() {
		return changeAction;
	}

	public static enum ChangeAction {
		DISMISS, REACTIVATE
	}
}
