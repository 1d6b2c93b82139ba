package com.zalsanex.portal.actions;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.objectml.util.Settings;

/**
 * 
 * Redirects a request to a preconfigured url (except 
 * the path info portion, which is dropped
 * 
 * 
 */
public class Redirect extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Read from the "target" init parameter. Every GET is sent to it unchanged, and path info and
	 * query are dropped.
	 */
	String target;
	
	/**
	 * Configuration
	 * 
	 * Target URL
	 * 		the url where to redirect
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Settings settings = Settings.wrapServletConfig(config);
		target = settings.getProperty("target");
	}
	
	/**
	 * Redirects the get request
	 * 
	 */
	@Override
	public void doGet(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException {
		try {
			// Only GET is overridden, so other methods keep the HttpServlet defaults.
			httpResponse.sendRedirect(target);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}
}
