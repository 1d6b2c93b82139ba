/*
 * Stand-in for the connector library's com.zalsanex.connect.UnknownService, which cannot be had.
 */
package com.zalsanex.connect;

public class UnknownService extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownService(String message) {
		super(message);
	}

	public UnknownService(Throwable cause) {
		super(cause);
	}
}
