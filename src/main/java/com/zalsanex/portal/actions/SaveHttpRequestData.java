package com.zalsanex.portal.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Extracts data from the HttpRequest to later on 
 * recreate the request through a wrapper
 * 
 * 
 */
class SaveHttpRequestData {
	
	/**
	 * These values are captured at construction, so a wrapper keeps returning them after a forward
	 * changes the live request.
	 */
	final String contextPath;
	final String servletPath;
	final String pathInfo;
	final String method;
	
	/**
	 * Constructor
	 * 
	 * @param httpRequest the request object to mine
	 */
	public SaveHttpRequestData(HttpServletRequest httpRequest) {
		contextPath = httpRequest.getContextPath();
		servletPath = httpRequest.getServletPath();
		pathInfo = httpRequest.getPathInfo();
		method = httpRequest.getMethod();
	}

	/**
	 * Generate a wrapped HTTP Request
	 * 
	 * @return the wrapped HTTP Request
	 */
	public HttpServletRequestWrapper wrapRequest(HttpServletRequest httpRequest){
		// Only these four getters are frozen. Parameters, headers and attributes still come from
		// the wrapped request.
		return new HttpServletRequestWrapper(httpRequest){
			public String getServletPath() {
				return servletPath;
			}
			public String getPathInfo() {
				return pathInfo;
			}
			public String getContextPath() {
				return contextPath;
			}
			public String getMethod() {
				return method;
			}
		};
	}
}
