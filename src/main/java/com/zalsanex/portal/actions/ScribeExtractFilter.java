/*
 * Turns an OAuth callback into stored credentials. On a save request with an object id, the object
 * id names the OAuth service. The code from the callback is exchanged for an access token, the
 * token is kept in the session, and its token and secret are set as request attributes for later
 * components. If the code is missing or no token comes back, the client is redirected to the
 * service's authorization url and the chain stops. Every other HTTP request continues down the
 * chain unchanged.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.portal.utils.CallbackUtils;
import com.zalsanex.portal.utils.ScribeUtils;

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
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * ScribeExtractFilter
 * 
 * pre-filtering of content to ensure that service response can be used as storing block to
 * store credentials or further process the request 
 * 
 */
public class ScribeExtractFilter extends ManagerFilter {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ScribeExtractFilter.class);
	
	private CallbackUtils callbackUtils;

	/**
	 * initialization
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		try {
			// If the callback settings cannot be read as URIs, init throws a ServletException.
			callbackUtils = new CallbackUtils(Settings.wrapFilterConfig(config));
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
	 * 
	 * On save, exchanges the returned code for an access token and exposes it
	 * as request attributes, otherwise redirects to the authorization url
	 */
	@Override
	public void doFilter(ServletRequest sRequest, ServletResponse sResponse,
			FilterChain chain) throws IOException, ServletException {
		
		if(sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
			HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
			
			// -------------------------------------------------------------------------------
			// pickup context variables
			// ------------------------------------------------------------------------------- 			
			String action = (String) httpRequest.getAttribute(Context.Param.HOW_RENDERER);
			String objectId = (String) httpRequest.getAttribute(Context.Param.WHAT_OBJECT);
			String objectType = (String) httpRequest.getAttribute(Context.Param.WHERE_SECTION);
			
			// The action comes from the renderer attribute and must be exactly "save". It must be
			// non-null whenever an object id is present.
			if(objectId != null && action.equals("save")) {
				HttpSession session = httpRequest.getSession();
				
				// The OAuth service is looked up by the object id, so the id doubles as the
				// service name.
				OAuthService service = ScribeUtils.getService(objectId);
				
				// use code
				String code = ScribeUtils.getCodeParameter(httpRequest,objectId);
				if(code != null) {
					Token requestToken = null;
					// For OAuth 1.0 the exchange needs the request token rebuilt from the
					// request's token parameter. For other versions the request token stays null.
					if(service.getVersion().equals("1.0")) {
						String token = ScribeUtils.getTokenParameter(httpRequest,objectId);
						requestToken = ScribeUtils.newToken(objectId,token);
					}
					
					// The code from the request is passed on as the verifier for the token
					// exchange.
					Verifier verifier = new Verifier(code);
					Token accessToken = service.getAccessToken(requestToken, verifier);
					if(accessToken != null) {
						String token = accessToken.getToken();
						String secret = accessToken.getSecret();
						// The token is kept per service in the session; for example, the id "svc"
						// is stored under "service.svc".
						session.setAttribute("service." + objectId, accessToken);
						
						
						// These attributes pass the service name, token and secret to the
						// components further down the chain for this request only.
						httpRequest.setAttribute("security.service.name", objectId);
						httpRequest.setAttribute("security.service.accessToken", token);
						httpRequest.setAttribute("security.service.accessSecret", secret);
					} else {
						String authorizationUrl = service.getAuthorizationUrl(null);
						// The return skips the chain, so the redirect is the whole response.
						httpResponse.sendRedirect(authorizationUrl);		    
						return;
					}
				} else {
					String authorizationUrl = service.getAuthorizationUrl(null);
					// With no code parameter, the client is redirected to authorize first, and the
					// chain is again skipped.
					httpResponse.sendRedirect(authorizationUrl);
					return;
				}
			}
			
			// Reached by successful exchanges and by every request that is not a save with an
			// object id.
			chain.doFilter(sRequest, sResponse);
		}
	}
}
