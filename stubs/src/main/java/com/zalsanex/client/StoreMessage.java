/*
 * Stand-in for the object store client's com.zalsanex.client.StoreMessage, which cannot be had:
 * a message to the store, filled from the request it serves.
 */
package com.zalsanex.client;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.objectml.store.StoreException;

public interface StoreMessage {

	/** the request's context values become message properties */
	void contextualizeMessage(HttpServletRequest request) throws StoreException;

	/** the request's body, if it has one, becomes the message text */
	void transferContent(HttpServletRequest request) throws StoreException, IOException;

	void transferContent(String content) throws StoreException;

	void setPage(int page) throws StoreException;

	void setPageSize(int pageSize) throws StoreException;
}
