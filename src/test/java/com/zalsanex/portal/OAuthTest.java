/*
 * Checks the OAuth round trip against the provider on port 8091: a page needing authorization
 * links or redirects to the provider's authorize URL, the provider redirects back to the portal's
 * callback, and the object then keeps an access token. An unconfigured service name makes the view
 * fail.
 */
package com.zalsanex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanex.portal.Portal.Browser;
import com.zalsanex.portal.Portal.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class OAuthTest {

	static final String SERVICE = "http://109lab.com/ns/categories/security/authorization";

	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
	}

	static String authorizeUrl(String page) {
		// Takes the first link to the provider's authorize page from the HTML and turns &amp; back
		// into & so the URL can be requested.
		Matcher m = Pattern.compile("href=\"(http://localhost:8091/oauth/authorize[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** the provider's authorization, its return to the portal, and the object the portal then shows */
	static String authorize(Browser browser, String authorizeUrl, String view) throws Exception {
		// The provider answers with a redirect to the portal's callback; following it must give
		// 200 before the view is read.
		Response callback = browser.get(browser.get(authorizeUrl).header("Location"));
		assertEquals(callback.body, 200, callback.status);
		return browser.get(view).body;
	}

	@Test
	public void scribeServicesGetAuthorizationAndKeepTheAccessToken() throws Exception {
		Browser lena = new Browser();
		lena.signIn("lena", "/private/dashboard");
		// Both named services run in the same session, one after the other.
		for (String service : new String[] { "oauth2", "oauth1" }) {
			String url = authorizeUrl(lena.get("/private/scribe/" + service + "/view").body);
			String view = authorize(lena, url, "/private/scribe/" + service + "/view?r=raw");
			assertTrue(view, view.contains("accessToken=") && !view.contains("oauth/authorize"));
		}
		// A save through the scribe section redirects to the provider again and does not store the
		// new title.
		assertTrue(lena.get("/private/scribe/oauth2/save?field.title=Unauthorized").header("Location").startsWith("http://localhost:8091/oauth/authorize"));
		assertFalse(lena.get("/private/scribe/oauth2/view?r=raw").body.contains("Unauthorized"));
	}

	static void saveService(Browser browser, String id, String service) throws Exception {
		// One object of the authorization category naming the service and holding no access token,
		// so viewing it needs authorization first.
		browser.post("/private/services/save", "<oml:object-list " + ObjectPagesTest.OML + " xmlns:authorization='" + SERVICE
				+ "'><oml:object oml:store-id='" + id + "' oml:category='" + SERVICE + "' authorization:service='"
				+ service + "'/></oml:object-list>");
	}

	@Test
	public void serviceObjectIsAuthorizedThenPinged() throws Exception {
		Browser mia = new Browser();
		mia.signIn("mia", "/private/dashboard");
		saveService(mia, "svc1", "oauth1");
		Response refused = mia.get("/private/services/svc1/view");
		assertTrue(refused.header("Location"), refused.header("Location").startsWith("http://localhost:8091/oauth/authorize?oauth_token="));
		String view = authorize(mia, refused.header("Location"), "/private/services/svc1/view");
		assertTrue(view, view.contains("svc1") && view.contains("accessToken"));
		// A save of an id that was never stored, with no body, redirects to its edit page.
		assertEquals(Portal.URL + "/private/services/svc2/edit", mia.get("/private/services/svc2/save").header("Location"));
	}

	@Test
	public void unknownServiceFails() throws Exception {
		Browser nina = new Browser();
		nina.signIn("nina", "/private/dashboard");
		saveService(nina, "svc3", "nosuchservice");
		Response view = nina.get("/private/services/svc3/view");
		// No service is configured under that name, so the view answers 500 and does not render
		// the object.
		assertEquals(500, view.status);
		assertFalse(view.body.contains("svc3\""));
	}
}
