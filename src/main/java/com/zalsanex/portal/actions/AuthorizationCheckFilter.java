/*
 * Checks that an external resource service still works before an object is shown for editing or
 * viewing. For such requests the downstream output goes to a session temp file. That file is
 * parsed as XML to pick and connect a ResourceService, which is then pinged. A working service is
 * stored in the session under its prefix, and the buffered output is copied to the real response.
 * Otherwise the service is also stored under service. plus the object id, and the client is
 * redirected to the service's authorization URL with a callback to the object's save path, which
 * AuthorizationExtractFilter handles.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.connect.ResourceService;
import com.zalsanex.connect.UnauthorizedException;
import com.zalsanex.connect.UnknownService;
import com.zalsanex.portal.utils.CallbackUtils;
import com.zalsanex.portal.utils.WebAppTools;
import com.zalsanex.portal.utils.WrappedHttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.util.FileManager;
import org.objectml.util.ResourceNotFoundException;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLObject;

public class AuthorizationCheckFilter extends ManagerFilter {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(AuthorizationCheckFilter.class);
	
	private CallbackUtils callbackUtils;
	
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		try {
			callbackUtils = new CallbackUtils(Settings.wrapFilterConfig(config));
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}
	}
	
	public void destroy() {}
	
	public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain) throws IOException, ServletException
	{
		if (sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
			HttpServletRequest  httpRequest   = (HttpServletRequest ) sRequest;
			HttpServletResponse httpResponse  = (HttpServletResponse) sResponse;
			String action = (String) httpRequest.getAttribute(Context.Param.HOW_RENDERER);
			String objectId = (String) httpRequest.getAttribute(Context.Param.WHAT_OBJECT);
			String objectType = (String) httpRequest.getAttribute(Context.Param.WHERE_SECTION);
			// Only the edit and view renderers of a specific object are intercepted; lists and
			// other actions pass straight through.
			if (objectId != null
					&&	  ("edit".equals(action)
							|| "view".equals(action))) {
				HttpSession session = httpRequest.getSession();
				FileManager tempFileManager = WebAppTools.getSessionFileManager(session);
				File uncheckedResponse = tempFileManager.newTimeStampedTempFile("auth.unchecked.", ".xml");
				// The chain writes through this wrapper into the temp file rather than to the
				// client, so nothing is delivered until the check below decides.
				WrappedHttpResponse wResponse = new WrappedHttpResponse(httpResponse, uncheckedResponse);
				chain.doFilter(httpRequest, wResponse);

				try {
					boolean authorizationValid = false;
				
					XMLObject authXML = new XMLObject(uncheckedResponse);
					
					ResourceService service = ResourceService.getService(settings, authXML);
				
					String servicePrefix = service.getPrefix();
					
					service.connect(authXML);
					// The ping result alone decides between delivering the page and starting
					// authorization.
					authorizationValid = service.ping();
					session.setAttribute(servicePrefix, service);
				
					if (authorizationValid) {
						try (FileInputStream uncheckedInput = new FileInputStream(uncheckedResponse)) {
							IOUtils.copy(uncheckedInput, httpResponse.getOutputStream());
						}
					} else {
						// e.g. section stories and object 42 give a callback to private
						// stories/42/save, which AuthorizationExtractFilter picks up through its
						// save renderer.
						String callbackURL = callbackUtils.makeCallbackURL("private", objectType + '/' + objectId + '/' + "save");
						String authorizeUrl = service.buildRequestTokenURL(settings, callbackURL);

						// Keyed by object id so the callback request can find this same service
						// instance.
						session.setAttribute("service." + objectId, service);

						httpResponse.sendRedirect(authorizeUrl);
					}
			
				} catch (UnknownService e) {
					// Each service lookup, XML, authorization or resource failure becomes a
					// ServletException; the finally block still deletes the buffer file.
					throw new ServletException(e);
				} catch (XMLException e) {
					throw new ServletException(e);
				} catch (UnauthorizedException e) {
					throw new ServletException(e);
				} catch (ResourceNotFoundException e) {
					throw new ServletException(e);
				} finally {
					uncheckedResponse.delete();
				}
				
			} else {
				chain.doFilter(sRequest, sResponse);
			}
		} else {
			chain.doFilter(sRequest, sResponse);
		}
	}
}
