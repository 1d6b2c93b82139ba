/*
 * Maps "/<collection>/<rest>" URLs for both GET and POST. The first pathInfo segment is stored as
 * the collection request attribute, and the request is forwarded to "/private<rest>" in the same
 * web application.
 */
package com.zalsanex.portal.actions;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.objectml.ns.Context;

/**
 * 
 * URL Mapper 
 * 
 * extracts the collection name from the URL, the rest of the 
 * pathInfo is forwarded below /private
 * 
 */
public class URLMapper extends ManagerServlet {

	private static final long serialVersionUID = 1L;

	public void doMethod(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws ServletException {
		try {
			String pathInfo = httpRequest.getPathInfo();				
			// At least two segments are needed: a null pathInfo, "/alpha" or "/alpha" with no
			// second slash answer 404.
			if(pathInfo == null || pathInfo.indexOf('/',1) < 0) {
				httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				int endIndex = pathInfo.indexOf('/',1);
				// For example, "/alpha/items/7" gives the collection "alpha" and the target
				// "/private/items/7".
				String collection = pathInfo.substring(1, endIndex);
				String target = "/private" + pathInfo.substring(endIndex);
				RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(target);
				// The attribute is set before the forward, so the target sees the collection.
				httpRequest.setAttribute(Context.Param.WHAT_COLLECTION, collection);
				dispatcher.forward(httpRequest, httpResponse);
			}
		} catch (IOException e) {
			// I/O failures during the 404 or the forward are rethrown as ServletException.
			throw new ServletException(e);
		}
	}

	
	@Override
	public void doGet(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException {
		doMethod(httpRequest, httpResponse);
	}

	@Override
	public void doPost(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException {
		doMethod(httpRequest, httpResponse);
	}

	@Override
	public void destroy() {
	}
}
