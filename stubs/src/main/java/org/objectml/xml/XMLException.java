/*
 * Stand-in for the ObjectML library's org.objectml.xml.XMLException, which cannot be had.
 */
package org.objectml.xml;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}

	public XMLException(Throwable cause) {
		super(cause);
	}
}
