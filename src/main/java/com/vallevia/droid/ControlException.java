/*
 * Reports control protocol failures as an IOException, so they pass through every throws
 * IOException signature.
 */
package com.vallevia.droid;

import java.io.IOException;

final class ControlException extends IOException {
	private static final long serialVersionUID = 1L;

	ControlException(String message) {
		super(message);
	}

	ControlException(String message, Throwable cause) {
		super(message, cause);
	}
}
