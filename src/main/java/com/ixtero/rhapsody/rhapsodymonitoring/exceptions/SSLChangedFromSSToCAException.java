/*
 * Checked exception with no state of its own; each constructor hands its message, cause or both
 * straight to Exception, so callers must catch or declare it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.exceptions;

public class SSLChangedFromSSToCAException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLChangedFromSSToCAException() {
		super();
	}

	public SSLChangedFromSSToCAException(String message) {
		super(message);
	}

	public SSLChangedFromSSToCAException(Throwable cause) {
		super(cause);
	}

	public SSLChangedFromSSToCAException(String message, Throwable cause) {
		super(message, cause);
	}
}
