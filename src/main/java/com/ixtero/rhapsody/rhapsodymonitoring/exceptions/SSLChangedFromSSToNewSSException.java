/*
 * Checked exception with no state of its own; each constructor hands its message, cause or both
 * straight to Exception, so callers must catch or declare it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.exceptions;

public class SSLChangedFromSSToNewSSException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLChangedFromSSToNewSSException() {
		super();
	}

	public SSLChangedFromSSToNewSSException(String message) {
		super(message);
	}

	public SSLChangedFromSSToNewSSException(Throwable cause) {
		super(cause);
	}

	public SSLChangedFromSSToNewSSException(String message, Throwable cause) {
		super(message, cause);
	}
}
