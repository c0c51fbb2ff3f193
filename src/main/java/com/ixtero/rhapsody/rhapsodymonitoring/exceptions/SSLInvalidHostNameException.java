/*
 * Checked exception with no state of its own; each constructor hands its message, cause or both
 * straight to Exception, so callers must catch or declare it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.exceptions;

public class SSLInvalidHostNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSLInvalidHostNameException() {
		super();
	}

	public SSLInvalidHostNameException(String message) {
		super(message);
	}

	public SSLInvalidHostNameException(Throwable cause) {
		super(cause);
	}

	public SSLInvalidHostNameException(String message, Throwable cause) {
		super(message, cause);
	}
}
