/*
 * Immutable holder of one parameter: an int id, its value and a display name, all set once in the
 * constructor and read through getters.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

public class Parameters {

	private final int id;
	private final String value;
	private final String displayName;

	public Parameters(int id, String value, String displayName) {
		this.id = id;
		this.value = value;
		this.displayName = displayName;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}

}
