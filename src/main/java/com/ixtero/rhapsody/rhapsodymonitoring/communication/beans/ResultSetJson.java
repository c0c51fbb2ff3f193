/*
 * Wraps a single ResultData, which getData returns unchanged.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

public class ResultSetJson {

	private final ResultData data;

	public ResultSetJson(ResultData data) {
		this.data = data;
	}

	public ResultData getData() {
		return data;
	}

}
