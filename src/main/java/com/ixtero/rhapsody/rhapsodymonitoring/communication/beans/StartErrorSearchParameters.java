/*
 * Carries one maxResults count, stored as given with no range check.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

public class StartErrorSearchParameters {

	private final int maxResults;

	public StartErrorSearchParameters(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getMaxResults() {
		return maxResults;
	}

}
