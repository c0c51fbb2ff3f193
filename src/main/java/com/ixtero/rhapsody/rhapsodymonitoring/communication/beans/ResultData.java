/*
 * Immutable holder for a search result set: a state string, the moreResults and
 * limitedByDateValidation flags, completion and search times, next and previous URIs, and the list
 * of SearchResult entries.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import java.util.List;

public class ResultData {

	private final String state;
	private final boolean moreResults;
	private final boolean limitedByDateValidation;
	/**
	 * Times are kept as the strings given, with no parsing or format check.
	 */
	private final String completionTime;
	private final String searchTime;
	private final String nextUri;
	private final String perviousUri;
	private final List<SearchResult> results;

	public ResultData(String state, boolean moreResults, boolean limitedByDateValidation, String completionTime, String searchTime, String nextUri, String perviousUri,
			List<SearchResult> results) {
		this.state = state;
		this.moreResults = moreResults;
		this.limitedByDateValidation = limitedByDateValidation;
		this.completionTime = completionTime;
		this.searchTime = searchTime;
		this.nextUri = nextUri;
		this.perviousUri = perviousUri;
		// The list is stored by reference and not copied, so later changes made through the
		// caller's reference show through getResults.
		this.results = results;
	}

	public String getState() {
		return state;
	}

	public boolean isMoreResults() {
		return moreResults;
	}

	public boolean isLimitedByDateValidation() {
		return limitedByDateValidation;
	}

	public String getCompletionTime() {
		return completionTime;
	}

	public String getSearchTime() {
		return searchTime;
	}

	public String getNextUri() {
		return nextUri;
	}

	public String getPerviousUri() {
		return perviousUri;
	}

	public List<SearchResult> getResults() {
		return results;
	}

}
