/*
 * Stand-in for the outside services' OAuth providers, which cannot be had. Below /oauth/ it serves
 * OAuth 1.0a (request_token, authorize?oauth_token, access_token) and OAuth 2.0
 * (authorize?client_id&redirect_uri, token?code), approving every authorization at once, and
 * ping, which answers 200 to an access token it handed out, else 401. Signatures are not checked.
 */
package com.zalsanex.connect.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OAuthProvider implements HttpHandler {

	/** callback of each request token handed out */
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	/** verifier of each authorized request token, and redirect of each OAuth 2.0 code */
	private final Map<String, String> grants = new ConcurrentHashMap<String, String>();
	/** access tokens handed out */
	private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<String, Boolean>();

	public static HttpServer start(int port) throws IOException {
		return Exchanges.serve(port, "/oauth/", new OAuthProvider());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = Exchanges.params(exchange);
		String token = params.get("oauth_token");
		if (path.equals("/oauth/request_token") && params.get("oauth_callback") != null) {
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, params.get("oauth_callback"));
			Exchanges.answer(exchange, 200, "text/plain", "oauth_token=" + requestToken
					+ "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && token != null && callbacks.containsKey(token)) {
			String verifier = UUID.randomUUID().toString();
			grants.put(token, verifier);
			Exchanges.redirect(exchange, callbacks.remove(token), "oauth_token=" + token + "&oauth_verifier=" + verifier);
		} else if (path.equals("/oauth/authorize") && params.get("redirect_uri") != null) {
			// The state parameter is not passed back on the redirect, unlike OAuth 2.0, which
			// returns it whenever the client sent one.
			String code = UUID.randomUUID().toString();
			grants.put(code, params.get("redirect_uri"));
			Exchanges.redirect(exchange, params.get("redirect_uri"), "code=" + code);
		} else if (path.equals("/oauth/access_token") && token != null
				&& grants.containsKey(token) && grants.remove(token).equals(params.get("oauth_verifier"))) {
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, true);
			Exchanges.answer(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID());
		} else if (path.equals("/oauth/token") && params.get("code") != null && grants.remove(params.get("code")) != null) {
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, true);
			Exchanges.answer(exchange, 200, "text/plain", "access_token=" + accessToken + "&expires_in=3600");
		} else if (path.equals("/oauth/ping")) {
			String accessToken = token != null ? token : params.get("access_token");
			boolean known = accessToken != null && accessTokens.containsKey(accessToken);
			Exchanges.answer(exchange, known ? 200 : 401, "text/plain", known ? "pong" : "Unknown token");
		} else {
			Exchanges.answer(exchange, 401, "text/plain", "Refused");
		}
	}
}
