/*
 * Checked exception with no state of its own; each constructor hands its message, cause or both
 * straight to Exception, so callers must catch or declare it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.exceptions;

public class SSLChangedFromCAToSSException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLChangedFromCAToSSException() {
		super();
	}

	public SSLChangedFromCAToSSException(String message) {
		super(message);
	}

	public SSLChangedFromCAToSSException(Throwable cause) {
		super(cause);
	}

	public SSLChangedFromCAToSSException(String message, Throwable cause) {
		super(message, cause);
	}
}
