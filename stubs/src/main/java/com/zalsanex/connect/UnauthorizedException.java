/*
 * Stand-in for the connector library's com.zalsanex.connect.UnauthorizedException, which cannot be had.
 */
package com.zalsanex.connect;

public class UnauthorizedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message);
	}

	public UnauthorizedException(Throwable cause) {
		super(cause);
	}
}
