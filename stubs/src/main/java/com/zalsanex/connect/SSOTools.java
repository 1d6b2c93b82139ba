/*
 * Stand-in for the connector library's com.zalsanex.connect.SSOTools, which cannot be had: talks to
 * the sign-in server at com.109lab.sso.location (stubs' SignInServer stands in for it) and signs
 * shared links with the secret com.109lab.sso.secret.
 */
package com.zalsanex.connect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.objectml.util.Settings;

public class SSOTools {

	static Logger logger = Logger.getLogger(SSOTools.class);

	private final URI server;
	private final String secret;

	public SSOTools(Settings settings) throws URISyntaxException {
		server = new URI(settings.getProperty("com.109lab.sso.location", "http://localhost:8090/sso/"));
		secret = settings.getProperty("com.109lab.sso.secret", "");
	}

	/** hex SHA-256 of the values, sorted by name as name=value lines, and the secret */
	public String sha256(Map<String, String> values) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(values).entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		text.append(secret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** seconds since the epoch */
	public String getTime() {
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/** the account data of the user if the sign-in server knows the token, else null */
	public InputStream checkToken(String user, String token, String time) throws URISyntaxException {
		URI check = new URI(server + "check?user=" + encode(user) + "&token=" + encode(token) + "&time=" + encode(time));
		try {
			HttpURLConnection connection = (HttpURLConnection) check.toURL().openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = connection.getInputStream();
			try {
				return new ByteArrayInputStream(IOUtils.toByteArray(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			logger.error("Sign-in server not reached", e);
			return null;
		}
	}

	public URI makeAuthRequestURI(URI back) {
		return URI.create(server + "login?back=" + encode(back.toString()));
	}

	public URI makeRedirectRequest(String path, String user) throws URISyntaxException {
		return new URI(server + "location" + (path == null ? "" : path) + "?user=" + encode(user));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
