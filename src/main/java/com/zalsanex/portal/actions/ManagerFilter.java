/*
 * Base class for the portal's filters. init keeps the servlet context and wraps the filter
 * configuration as settings, so subclasses that call super.init first can read both.
 */
package com.zalsanex.portal.actions;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.objectml.util.Settings;

public abstract class ManagerFilter implements Filter {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ManagerFilter.class);

	protected Settings settings;

	ServletContext context;
	
	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		context = config.getServletContext();
		settings = Settings.wrapFilterConfig(config);
	}
}
