/*
 * Stand-in for the ObjectML library's org.objectml.store.StoreException, which cannot be had.
 */
package org.objectml.store;

public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreException(String message) {
		super(message);
	}

	public StoreException(Throwable cause) {
		super(cause);
	}
}
