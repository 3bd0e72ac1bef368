/*
 * Unchecked exception for code paths that have no implementation.
 */
package ata.core.util;

/**
 * Thrown where a case or an optional part has no implementation.
 */
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super();
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
