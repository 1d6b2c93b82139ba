/*
 * Stand-in for the ObjectML library's org.objectml.util.ResourceNotFoundException, which cannot be had.
 */
package org.objectml.util;

public class ResourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(Throwable cause) {
		super(cause);
	}
}
