/*
 * Stand-in for the ObjectML library's org.objectml.util.Settings, which cannot be had:
 * reads a filter's or servlet's init-params, then the web application's context-params.
 */
package org.objectml.util;

import java.io.File;
import java.util.HashMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class Settings {

	private final FilterConfig filterConfig;
	private final ServletConfig servletConfig;
	private final ServletContext context;

	private Settings(FilterConfig filterConfig, ServletConfig servletConfig, ServletContext context) {
		this.filterConfig = filterConfig;
		this.servletConfig = servletConfig;
		this.context = context;
	}

	public static Settings wrapFilterConfig(FilterConfig config) {
		return new Settings(config, null, config.getServletContext());
	}

	public static Settings wrapServletConfig(ServletConfig config) {
		return new Settings(null, config, config.getServletContext());
	}

	public String getProperty(String name) {
		String value = filterConfig != null ? filterConfig.getInitParameter(name)
				: servletConfig.getInitParameter(name);
		return value != null ? value : context.getInitParameter(name);
	}

	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value != null ? value : defaultValue;
	}

	/** a file setting; a path that is not absolute lies in the web application */
	public File getFileProperty(String name) {
		String value = getProperty(name);
		if (value == null) {
			return null;
		}
		File file = new File(value);
		return file.isAbsolute() ? file : new File(context.getRealPath("/"), value);
	}

	/** a setting of white-space separated name=value pairs */
	public HashMap<String, String> getHashMapProperty(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		String value = getProperty(name);
		if (value != null) {
			for (String pair : value.trim().split("\\s+")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return map;
	}
}
