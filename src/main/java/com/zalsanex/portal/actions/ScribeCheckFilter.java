/*
 * Checks the output of edit and view requests for objects that need OAuth authorization.
 * Downstream output is captured in a timestamped temp file in the session. The file is then
 * parsed, each object that needs authorization gets an authorization url attribute from
 * ScribeUtils, and the altered document is written to the real response. All other actions and
 * non-HTTP requests pass through unchanged. init builds a CallbackUtils from the filter config and
 * passes it to ScribeUtils.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.portal.utils.CallbackUtils;
import com.zalsanex.portal.utils.ScribeUtils;
import com.zalsanex.portal.utils.WebAppTools;
import com.zalsanex.portal.utils.WrappedHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.util.FileManager;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * This implements the check for the response data
 * 
 * if such a check triggers a reference to OAuth security
 * the response is adjusted to reflect the auth issue
 * 
 */
public class ScribeCheckFilter extends ManagerFilter {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ScribeCheckFilter.class);
	
	private CallbackUtils callbackUtils;

	/**
	 * initialization
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		try {
			// If the callback settings cannot be read as URIs, init throws a ServletException, and
			// the filter is not put into service.
			callbackUtils = new CallbackUtils(Settings.wrapFilterConfig(config));
			ScribeUtils.setCallbackUtils(callbackUtils);
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * destruction
	 */
	public void destroy() {		
	}
	
	/**
	 * Filter
	 */
	@Override
	public void doFilter(ServletRequest sRequest, ServletResponse sResponse,
			FilterChain chain) throws IOException, ServletException {
		
		if(sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
			HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
			
			// The path action must be set, because equals is called on it. Only the exact values
			// "edit" and "view" are checked.
			String action = (String) httpRequest.getAttribute(Context.Param.WHERE_PATH_ACTION);
			String objectId = (String) httpRequest.getAttribute(Context.Param.WHAT_OBJECT);
			
			// pass through all operations other than edit and view
			if(!action.equals("edit") && !action.equals("view")) {
				chain.doFilter(sRequest, sResponse);
			}
			else
			{
				// create a unchecked response
				HttpSession session = httpRequest.getSession();
				FileManager tempFileManager = WebAppTools.getSessionFileManager(session);
				// Each checked request gets its own timestamped file with the prefix
				// "auth.unchecked.", created by the session's file manager.
				File uncheckedResponse = tempFileManager.newTimeStampedTempFile("auth.unchecked.", ".xml");
				WrappedHttpResponse wResponse = new WrappedHttpResponse(httpResponse,uncheckedResponse);
				
				// Downstream components write into the temp file, not to the client, so nothing
				// reaches the client before the check.
				chain.doFilter(httpRequest, wResponse);
				
				// open the unhecked response
				XMLObject authXML = new XMLObject(uncheckedResponse);
				try {
					Document doc = authXML.getDocument();
					
					// The search path matches objects at any depth in the captured document.
					NodeList nl = XMLHelper.xpathLookupNodes(ScribeUtils.nh,doc,"//oml:object");
					
					
					/****************** EXPERIMENTAL BLOCK *******************************/
					// append an object at the end to get the url for the token if there are no objects yet
					if((action.equals("edit") || action.equals("view")) && nl.getLength() == 0) {
						// When the response has no objects, a placeholder object is added whose
						// authorization:service attribute is the requested object id. The loop
						// below then still asks ScribeUtils for an authorization url for that
						// service.
						Element obj = doc.createElementNS("http://objectml.org/ns/200905/ObjectML", "oml:object");
						obj.setAttributeNS("http://109lab.com/ns/categories/security/authorization", "authorization:service", objectId);
						doc.getDocumentElement().appendChild(obj);
						nl = XMLHelper.xpathLookupNodes(ScribeUtils.nh,doc,"//oml:object");						
					}					
					/****************** EXPERIMENTAL BLOCK *******************************/
					
					for(int i=0;i < nl.getLength();i++) {
						Element el = (Element) nl.item(i);
						try {
							// A failure for one object is logged and the loop moves on. The url
							// attribute is only added when ScribeUtils returns a non-null url.
							String authUrl = ScribeUtils.requiresAuthorization(el);
							if(authUrl != null) {
								el.setAttributeNS("http://109lab.com/ns/categories/security/authorization", "url", authUrl);
							}
						} catch (Exception e) {
							logger.error(e);
						}						
					}
					
					// The whole document, with any added url attributes, is serialized and written
					// to the real response, and the writer is then closed.
					String checked = XMLHelper.serialize(doc);
					PrintWriter writer = httpResponse.getWriter();
					writer.print(checked);
					writer.close();					
					
				} catch (XPathExpressionException e) {
				} catch (XMLException e ) {
					// If the captured output is not parseable XML, the temp file is copied byte
					// for byte to the client unchanged.
					logger.error(e);
					// pass on the response as it came
					FileUtils.copyFile(uncheckedResponse, httpResponse.getOutputStream());
				}
				
			}
		} else {
			chain.doFilter(sRequest, sResponse);
		}
	}

}
