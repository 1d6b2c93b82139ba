package com.zalsanex.portal.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.objectml.ns.NamespaceHelper;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;
import org.w3c.dom.Element;

/**
 * Scribe services of the scribe section: a service named "name" is configured as
 * com.109lab.service.name.location (its provider's address), .version (1.0 or 2.0, the default),
 * .key and .secret; the provider returns to private/scribe/name/save
 */
public class ScribeUtils {

	static final String AUTHORIZATION = "http://109lab.com/ns/categories/security/authorization";

	public static NamespaceHelper nh = new NamespaceHelper() {{
		associate("authorization", AUTHORIZATION);
	}};

	/**
	 * Must be set through setCallbackUtils before any other method runs, since every setting read
	 * dereferences it.
	 */
	private static CallbackUtils callbackUtils;

	/** request tokens of OAuth 1.0 services, by service name and token */
	private static final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();

	public static void setCallbackUtils(CallbackUtils utils) {
		callbackUtils = utils;
	}

	/**
	 * setting("oauth1", "version", "2.0") reads com.109lab.service.oauth1.version, else gives 2.0.
	 */
	private static String setting(String name, String key, String defaultValue) {
		return callbackUtils.settings.getProperty("com.109lab.service." + name + "." + key, defaultValue);
	}

	/** the service of that name, null if it is not configured */
	public static OAuthService getService(String name) {
		// Endpoints are location with a suffix appended, so it needs its trailing slash:
		// .../oauth/ gives .../oauth/token.
		final String location = setting(name, "location", null);
		if (location == null) {
			return null;
		}
		ServiceBuilder builder = new ServiceBuilder().apiKey(setting(name, "key", null))
				.apiSecret(setting(name, "secret", null))
				.callback(callbackUtils.makeCallbackURL("private", "scribe/" + name + "/save"));
		// Any version other than exactly 1.0, including none, builds an OAuth 2.0 service.
		if ("1.0".equals(setting(name, "version", "2.0"))) {
			return builder.provider(new DefaultApi10a() {
				public String getRequestTokenEndpoint() {
					return location + "request_token";
				}

				public String getAccessTokenEndpoint() {
					return location + "access_token";
				}

				public String getAuthorizationUrl(Token token) {
					return location + "authorize?oauth_token=" + (token == null ? "" : token.getToken());
				}
			}).build();
		}
		return builder.provider(new DefaultApi20() {
			public String getAccessTokenEndpoint() {
				return location + "token";
			}

			public String getAuthorizationUrl(OAuthConfig config) {
				return location + "authorize?client_id=" + OAuthEncoder.encode(config.getApiKey())
						+ "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
			}
		}).build();
	}

	/** the authorization URL for an object whose authorization:service has no access token yet, else null */
	public static String requiresAuthorization(Element object) {
		String name = object.getAttributeNS(AUTHORIZATION, "service");
		if (name.length() == 0 || object.getAttributeNS(AUTHORIZATION, "accessToken").length() > 0) {
			return null;
		}
		OAuthService service = getService(name);
		if ("1.0".equals(service.getVersion())) {
			// Fetches a fresh request token from the provider; its secret is needed again when the
			// provider calls back, hence the map.
			Token requestToken = service.getRequestToken();
			// The key is the service name, a space and the token, as newToken looks it up.
			requestTokens.put(name + " " + requestToken.getToken(), requestToken);
			return service.getAuthorizationUrl(requestToken);
		}
		return service.getAuthorizationUrl(null);
	}

	/** the code the provider returned: the verifier of OAuth 1.0, the code of 2.0 */
	public static String getCodeParameter(HttpServletRequest request, String name) {
		// Defaults to 2.0 like getService, so both agree on the version of an unset service.
		return request.getParameter("1.0".equals(setting(name, "version", "2.0")) ? "oauth_verifier" : "code");
	}

	public static String getTokenParameter(HttpServletRequest request, String name) {
		return request.getParameter("oauth_token");
	}

	/** the request token that was handed out for the service */
	public static Token newToken(String name, String token) {
		// Removing makes each stored request token usable once; an unknown or already used token
		// gets an empty secret.
		Token requestToken = requestTokens.remove(name + " " + token);
		return requestToken != null ? requestToken : new Token(token, "");
	}
}
