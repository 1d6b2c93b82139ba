/*
 * Stand-in for the object store client's com.zalsanex.client.ServletTools, which cannot be had:
 * carries a request's context into store messages and Camel headers.
 */
package com.zalsanex.client;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.objectml.ns.Context;

public class ServletTools {

	/** each context value of the request's attributes, else of its session, becomes a property */
	public static void contextualizeMessage(Message message, HttpServletRequest request)
			throws JMSException {
		HttpSession session = request.getSession(false);
		for (String key : Context.Param.names) {
			Object value = request.getAttribute(key);
			if (value == null && session != null) {
				value = session.getAttribute(key);
			}
			if (value instanceof String) {
				message.setStringProperty(key, (String) value);
			}
		}
	}

	/** the request's parameters, then its text attributes, which win */
	public static Map<String, Object> request2Headers(HttpServletRequest request) {
		Map<String, Object> headers = new HashMap<String, Object>();
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			headers.put(name, request.getParameter(name));
		}
		for (Enumeration<?> e = request.getAttributeNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (request.getAttribute(name) instanceof String) {
				headers.put(name, request.getAttribute(name));
			}
		}
		return headers;
	}
}
