/*
 * Stand-in for the object store client's com.zalsanex.client.StoreMessageWrapper, which cannot be
 * had: a StoreMessage around a JMS text message.
 */
package com.zalsanex.client;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.objectml.ns.Context;
import org.objectml.store.StoreException;

public class StoreMessageWrapper implements StoreMessage {

	private final TextMessage message;

	public StoreMessageWrapper(TextMessage message) {
		this.message = message;
	}

	public TextMessage getTextMessage() {
		return message;
	}

	public void contextualizeMessage(HttpServletRequest request) throws StoreException {
		try {
			ServletTools.contextualizeMessage(message, request);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	public void transferContent(HttpServletRequest request) throws StoreException, IOException {
		if (request.getContentLength() > 0) {
			transferContent(IOUtils.toString(request.getInputStream(), "UTF-8"));
		}
	}

	public void transferContent(String content) throws StoreException {
		try {
			message.setText(content);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	public void setPage(int page) throws StoreException {
		setInt("page", page);
	}

	public void setPageSize(int pageSize) throws StoreException {
		setInt("pageSize", pageSize);
	}

	public void setCollection(String collection) throws StoreException {
		try {
			message.setStringProperty(Context.Param.WHAT_COLLECTION, collection);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	private void setInt(String name, int value) throws StoreException {
		try {
			message.setIntProperty(name, value);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}
}
