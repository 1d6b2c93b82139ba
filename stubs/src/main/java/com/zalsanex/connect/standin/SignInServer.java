/*
 * Stand-in for the sign-in server that SSOTools talks to, which cannot be had. Below /sso/:
 * login?back=URL asks for a user name (no password) and returns to URL with user and token;
 * check?user&token&time answers the account data of a token it handed out, else 403;
 * location/<path>?user answers a page for that path and user.
 */
package com.zalsanex.connect.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SignInServer implements HttpHandler {

	/** user of each token handed out */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	public static HttpServer start(int port) throws IOException {
		return Exchanges.serve(port, "/sso/", new SignInServer());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = Exchanges.params(exchange);
		String user = params.get("user");
		if (path.equals("/sso/login") && params.get("back") != null) {
			if (user == null || user.length() == 0) {
				Exchanges.answer(exchange, 200, "text/html", "<html><body><form action='login'>"
						+ "<input type='hidden' name='back' value=\"" + Exchanges.escape(params.get("back")) + "\"/>"
						+ "User <input name='user'/> <button>Sign in</button></form></body></html>");
			} else {
				String token = UUID.randomUUID().toString();
				users.put(token, user);
				Exchanges.redirect(exchange, params.get("back"), "user=" + Exchanges.encode(user) + "&token=" + token);
			}
		} else if (path.equals("/sso/check")) {
			String token = params.get("token");
			if (user != null && token != null && user.equals(users.get(token))) {
				String id = Exchanges.escape(user);
				Exchanges.answer(exchange, 200, "text/xml", "<oml:object-list xmlns:oml='http://objectml.org/ns/200905/ObjectML'"
						+ " xmlns:profile='http://109lab.com/ns/categories/security/profile'><oml:object"
						+ " oml:store-id=\"org.blaboum.profile:" + id + "\" oml:category='http://109lab.com/ns/categories/security/profile'"
						+ " profile:email=\"" + id + "\" profile:locked='locked'/></oml:object-list>");
			} else {
				Exchanges.answer(exchange, 403, "text/plain", "Unknown token");
			}
		} else if (path.startsWith("/sso/location/") && user != null) {
			Exchanges.answer(exchange, 200, "text/html", "<html><body><p>" + Exchanges.escape(path.substring(13))
					+ " of " + Exchanges.escape(user) + "</p></body></html>");
		} else {
			Exchanges.answer(exchange, 404, "text/plain", "Not found");
		}
	}
}
