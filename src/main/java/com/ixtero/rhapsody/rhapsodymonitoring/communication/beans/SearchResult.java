/*
 * Immutable record of one message found by a search: its identifier, the identifier of its root
 * message, a Joda-Time timestamp, the component it is at and the component given as its next
 * destination.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import org.joda.time.DateTime;

public class SearchResult {

	private final String messageIdentifier;
	private final String rootMessageIdentifier;
	private final DateTime timestamp;
	private final ComponentInfo component;
	/**
	 * Both component and nextDestination are ComponentInfo values stored exactly as passed, with
	 * no null check.
	 */
	private final ComponentInfo nextDestination;

	public SearchResult(String messageIdentifier, String rootMessageIdentifier, DateTime timestamp, ComponentInfo component, ComponentInfo nextDestination) {
		this.messageIdentifier = messageIdentifier;
		this.rootMessageIdentifier = rootMessageIdentifier;
		this.timestamp = timestamp;
		this.component = component;
		this.nextDestination = nextDestination;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public String getRootMessageIdentifier() {
		return rootMessageIdentifier;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

	public ComponentInfo getComponent() {
		return component;
	}

	public ComponentInfo getNextDestination() {
		return nextDestination;
	}

}
