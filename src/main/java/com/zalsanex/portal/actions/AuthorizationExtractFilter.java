/*
 * Completes the authorization round trip begun by AuthorizationCheckFilter. On the save callback
 * for an object it takes the OAuth service left in the session under service. plus the object id
 * and lets it read the token from the request. It then exposes the access token and secret as
 * request attributes for the rest of the chain.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.connect.OAuthResourceService;
import com.zalsanex.connect.UnauthorizedException;
import com.zalsanex.portal.utils.CallbackUtils;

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

import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.util.Settings;

public class AuthorizationExtractFilter extends ManagerFilter {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(AuthorizationExtractFilter.class);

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
			HttpServletRequest  httpRequest  = (HttpServletRequest ) sRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
			String action = (String) httpRequest.getAttribute(Context.Param.HOW_RENDERER);
			String objectId = (String) httpRequest.getAttribute(Context.Param.WHAT_OBJECT);
			String objectType = (String) httpRequest.getAttribute(Context.Param.WHERE_SECTION);
			
			// Only the save renderer of a specific object is handled; any other request goes on
			// unchanged.
			if (objectId != null
				&&	 "save".equals(action)) {

				try {
					HttpSession session = httpRequest.getSession();
					
					OAuthResourceService service = (OAuthResourceService) session.getAttribute("service." + objectId);
					
					// With no stored service, as when the session holds none, the client is sent
					// back to the object's edit path, where the check filter starts authorization
					// again; the return keeps the chain from running.
					if (service == null) {
						String callback = callbackUtils.makeCallbackURL("private", objectType + '/' + objectId + '/' + "edit");
						httpResponse.sendRedirect(callback);
						return;
					} else {
						// Hands the callback request to the service before its access token and
						// secret are read.
						service.extractToken(httpRequest);
						
						String authToken = service.getAccessToken();
						String authSecret = service.getAccessSecret();
						
						// As request attributes, the credentials reach later filters and the
						// servlet for this request only.
						httpRequest.setAttribute("security.service.accessToken", authToken);
						httpRequest.setAttribute("security.service.accessSecret", authSecret);
					}

				} catch (java.lang.NullPointerException e) {
					throw new ServletException(e);
				} catch (UnauthorizedException e) {
					throw new ServletException(e);
				}
			}
			chain.doFilter(sRequest, sResponse);

		}
	}
}
