package com.zalsanex.portal.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.objectml.util.FileManager;

/**
 * A collection of static methods that help with running the portal as a web app
 * 
 */
public class WebAppTools {
	static Logger logger = Logger.getLogger(WebAppTools.class);

	/**
	 * Copies request parameters to the user session (lines can be appended to
	 * others is the dataType defines so)
	 */
	public static void updateSession(HttpServletRequest request,
			DataTypes dataTypes) {
		// sessions should be enabled otherwise the preferred way to maintain
		// status

		HttpSession userSession=request.getSession(true);
		
		// get all request parameters, cycle on them

		@SuppressWarnings("unchecked")
		Map<String, String[]> parameters = request.getParameterMap();
		// Only the first value of a multi-valued parameter is kept. Keys that dataTypes marks as
		// lists accumulate across requests; all others are overwritten.
		for (Map.Entry<String, String[]> param : parameters.entrySet()) {
			String key = param.getKey();
			String[] values = param.getValue();
			if (dataTypes.isList(key)) {
				// append with space
				String list = (String) userSession.getAttribute(key);
				// Example: the session holds "a b" and the request sends "c", giving "a b c". With
				// no attribute yet, the list starts with the value alone.
				if (list != null)
					list += " " + values[0];
				else
					list = values[0];
				userSession.setAttribute(key, list);
			} else {
				// just set
				userSession.setAttribute(key, values[0]);
			}
		}
	}

	/**
	 * Extracts the dispatch path, parameter to portlet.dispatch method
	 */
	public static String extractDispatchPath(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Example: servlet path "/protected" and path info "/order/5" give "/protected/order/5".
		return pathInfo == null ? servletPath : servletPath + pathInfo;
	}
	
	/**
	 * Extracts the redirect path, context path + dispatch, used to build the URL
	 * that allow browser to redirect in case of portlet redirection
	 */
	public static String extractRedirectPath(HttpServletRequest request) {
		// This is the dispatch path with the context path in front, e.g.
		// "/portal/protected/order/5".
		String basePath=request.getContextPath() + request.getServletPath();
		String pathInfo = request.getPathInfo();
		return pathInfo == null ? basePath: basePath + pathInfo;
	}

	/***
	 * Constructs the absolute path for redirection, ie http://server:port/context/path, 
	 * the subpath is extracted from the original request (i.e. after the /protected/order
	 * servletName/pathInfo)
	 * 
	 * @throws MalformedURLException
	 */
	public static String getFullRedirectURL(URL webappBaseUrl,
			HttpServletRequest httpRequest) throws MalformedURLException {
		// The relative path begins with "/", so resolution keeps the scheme, host and port of the
		// base URL and replaces its whole path.
		return new URL(webappBaseUrl, extractRedirectPath(httpRequest)).toString();
	}

	public static FileManager getSessionFileManager(HttpSession userSession) {
		// Locking on the session keeps two concurrent requests of one session from each creating a
		// file manager and temp directory.
		synchronized (userSession) {
			FileManager sessionManager = (FileManager) userSession
					.getAttribute("com.zalsanex.portal.filemanager");
			if (sessionManager == null) {
				// The directory is <java.io.tmpdir>/portal/<session id>, so each session gets its
				// own.
				File sessionTempDir = FileManager.buildPath(new File(System
						.getProperty("java.io.tmpdir")), new String[] {
						"portal", userSession.getId() });
				sessionTempDir.mkdirs();
				
				sessionManager = new FileManager(sessionTempDir, true);
				userSession.setAttribute("com.zalsanex.portal.filemanager", sessionManager);
			}
			return sessionManager;
		}
	}
	

	
	
	public static String ensureDir (String property) {
		// "conf" becomes "conf/". The property must not be null.
		if (property.endsWith("/")) return property;
		return property+"/";
	}
	
	public static String getProperty(HttpServletRequest request, String name, String defaultValue) {
		// A request attribute takes precedence over a parameter of the same name, and the default
		// applies only when both are absent.
		Object propertyValue=request.getAttribute(name);
		if (propertyValue==null) {
			propertyValue=request.getParameter(name);
		}
		if (propertyValue==null) {
			propertyValue=defaultValue;
		}
		if (propertyValue instanceof String) {
			return (String)propertyValue;
		}
		else {
			return propertyValue.toString();
		}
	}
	
	/**
	 * Get rid of all chars not matching regex [a-zA-Z0-9.]
	 */
	public static String getSecuredProperty(HttpServletRequest request, String name, String defaultValue) {
		String rawProperty=getProperty(request, name, defaultValue);
		// Example: "my-page_2.xml" becomes "mypage2.xml". The default value goes through the same
		// cleaning.
		String cleanedProperty=rawProperty.replaceAll("[^a-zA-Z0-9\\.]","");
		if (cleanedProperty.length()<rawProperty.length()) {
			logger.warn("Property '"+name+"' cleaned from '"+rawProperty+"' to '"+cleanedProperty+"'");
		}
		return cleanedProperty;
	}
	
	/**
	 * Get security cleared property only accepted values in the list
	 */
	public static String getSecuredProperty(HttpServletRequest request, String name, String defaultValue, HashSet<String> acceptedValues) {
		String value=getProperty(request, name, defaultValue);
		// The match is exact and case-sensitive. The default is returned without being checked
		// against the set.
		if (acceptedValues.contains(value)) {
			return value;
		}
		else {
			logger.warn("Requested value '"+value+"' for property '"+name+"' not found in accepted. Using default '"+defaultValue+"'");
			return defaultValue;
		}
	}
	
	public static InputStream getXMLStream(HttpServletRequest request) throws IOException {
		InputStream is=null;
		
		// Parsing the multipart body consumes the request stream. The first part whose type starts
		// with text/xml wins, and the other parts are dropped.
		if (ServletFileUpload.isMultipartContent(request)) {
			FileItemFactory factory=new DiskFileItemFactory();
			ServletFileUpload upload=new ServletFileUpload(factory);
			
			 // Parse the request
	        try {
				List<DiskFileItem> items = upload.parseRequest(request);
				for (DiskFileItem item:items) {
					String contentType=item.getContentType();
					if (contentType != null && contentType.startsWith("text/xml")) {
						is=item.getInputStream();
						break;
					}
				}
			} catch (FileUploadException e) {
				throw new IOException(e);
			}
		}
		else {
			String contentType=request.getContentType();
			// A body of unknown (-1) or zero length is ignored. null is returned whenever no XML
			// body is found, so callers must check.
			if (contentType!=null && request.getContentLength()>0 && contentType.startsWith("text/xml")) {		
				is=request.getInputStream();
			}
		}
		
		return is;
	}
	
}
