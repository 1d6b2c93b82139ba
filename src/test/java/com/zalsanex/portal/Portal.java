package com.zalsanex.portal;

import com.zalsanex.connect.standin.OAuthProvider;
import com.zalsanex.connect.standin.SignInServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The portal as the container loads it from web.xml, in an embedded Jetty 8 at
 * http://localhost:8080/blaboum-app, with the stand-in servers of stubs/ beside it;
 * and a browser with its own cookies that follows no redirect by itself.
 */
public class Portal {

	public static final String URL = "http://localhost:8080/blaboum-app";

	/** the web application's folder, where the media cache writes */
	public static final File WEBAPP = new File("target/webapp");

	private static Server server;

	/**
	 * Synchronized with a null check so every test class may call it; the servers start once per
	 * JVM.
	 */
	public static synchronized void start() throws Exception {
		if (server == null) {
			SignInServer.start(8090);
			OAuthProvider.start(8091);
			// A fresh copy each run, since the media cache writes into this folder and tests check
			// its files.
			FileUtils.deleteQuietly(WEBAPP);
			FileUtils.copyDirectory(new File("src/main/webapp"), WEBAPP);
			server = new Server(8080);
			WebAppContext webapp = new WebAppContext(WEBAPP.getPath(), "/blaboum-app");
			// Classes come from the test class path before the web application's own.
			webapp.setParentLoaderPriority(true);
			// A failing startup throws from server.start instead of leaving an unavailable
			// context.
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
		}
	}

	public static class Response {
		public final int status;
		public final String body;
		public final byte[] bytes;
		private final HttpResponse response;

		Response(HttpResponse response) throws IOException {
			this.response = response;
			status = response.getStatusLine().getStatusCode();
			// No entity gives empty bytes; the body is read as UTF-8 whatever the Content-Type.
			bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			body = new String(bytes, "UTF-8");
		}

		public String header(String name) {
			Header header = response.getFirstHeader(name);
			return header == null ? null : header.getValue();
		}
	}

	public static class Browser {
		private final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();

		/** a path below the portal, or a whole URL */
		public Response get(String url) throws IOException {
			return send(new HttpGet(url.startsWith("http") ? url : URL + url));
		}

		public Response post(String url, String contentType, byte[] body) throws IOException {
			HttpPost post = new HttpPost(url.startsWith("http") ? url : URL + url);
			post.setEntity(new ByteArrayEntity(body, ContentType.parse(contentType)));
			return send(post);
		}

		public Response post(String url, String xml) throws IOException {
			return post(url, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
		}

		public Response send(HttpRequestBase request) throws IOException {
			try {
				return new Response(client.execute(request));
			} finally {
				// The entity was already read in Response, so the connection can go back to the
				// pool.
				request.releaseConnection();
			}
		}

		/** follows the sign-in server's way: the portal, the server's login, and back */
		public Response signIn(String user, String path) throws IOException {
			// The portal's redirect already has a query, hence &user=; the login then sends back
			// to the portal, which opens the session.
			Response login = get(get(path).header("Location") + "&user=" + user);
			return get(login.header("Location"));
		}
	}
}
