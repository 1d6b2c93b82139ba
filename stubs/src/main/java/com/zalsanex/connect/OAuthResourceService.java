/*
 * Stand-in for the connector library's com.zalsanex.connect.OAuthResourceService, which cannot be
 * had: an OAuth 1.0a service on Scribe, whose provider (stubs' OAuthProvider stands in for it)
 * serves request_token, authorize, access_token and ping below its location.
 */
package com.zalsanex.connect;

import javax.servlet.http.HttpServletRequest;

import org.objectml.util.ResourceNotFoundException;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.w3c.dom.Element;

public class OAuthResourceService extends ResourceService {

	private final String name;
	private final String location;
	private final String key;
	private final String secret;
	private Token requestToken;
	private Token accessToken;

	OAuthResourceService(String name, Settings settings) {
		this.name = name;
		String prefix = "com.109lab.service." + name + ".";
		location = settings.getProperty(prefix + "location");
		key = settings.getProperty(prefix + "key");
		secret = settings.getProperty(prefix + "secret");
	}

	private OAuthService service(String callback) {
		ServiceBuilder builder = new ServiceBuilder().provider(new DefaultApi10a() {
			public String getRequestTokenEndpoint() {
				return location + "request_token";
			}

			public String getAccessTokenEndpoint() {
				return location + "access_token";
			}

			public String getAuthorizationUrl(Token token) {
				return location + "authorize?oauth_token=" + token.getToken();
			}
		}).apiKey(key).apiSecret(secret);
		return callback == null ? builder.build() : builder.callback(callback).build();
	}

	public String getPrefix() {
		return "service." + name;
	}

	public void connect(XMLObject object) throws ResourceNotFoundException, XMLException {
		Element service = serviceObject(object);
		String token = service.getAttributeNS(AUTHORIZATION, "accessToken");
		accessToken = token.length() == 0 ? null
				: new Token(token, service.getAttributeNS(AUTHORIZATION, "accessSecret"));
	}

	public boolean ping() {
		if (accessToken == null) {
			return false;
		}
		OAuthRequest request = new OAuthRequest(Verb.GET, location + "ping");
		service(null).signRequest(accessToken, request);
		try {
			return request.send().getCode() == 200;
		} catch (OAuthException e) {
			return false;
		}
	}

	public String buildRequestTokenURL(Settings settings, String callbackURL) throws UnauthorizedException {
		try {
			OAuthService service = service(callbackURL);
			requestToken = service.getRequestToken();
			return service.getAuthorizationUrl(requestToken);
		} catch (OAuthException e) {
			throw new UnauthorizedException(e);
		}
	}

	/** exchanges the request token and verifier the provider returned for an access token */
	public void extractToken(HttpServletRequest request) throws UnauthorizedException {
		String verifier = request.getParameter("oauth_verifier");
		if (requestToken == null || verifier == null
				|| !requestToken.getToken().equals(request.getParameter("oauth_token"))) {
			throw new UnauthorizedException("No authorization for " + name);
		}
		try {
			accessToken = service(null).getAccessToken(requestToken, new Verifier(verifier));
		} catch (OAuthException e) {
			throw new UnauthorizedException(e);
		}
	}

	public String getAccessToken() {
		return accessToken.getToken();
	}

	public String getAccessSecret() {
		return accessToken.getSecret();
	}
}
