/*
 * Tests how sessions are opened: through the sign-in server on port 8090, by a token in the query,
 * anonymously, and by the portal's own login and registration form on protected pages. Also covers
 * the unlocking of a new account by a sponsor's invitation code, and the redirect of account
 * locations.
 */
package com.zalsanex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsanex.portal.Portal.Browser;
import com.zalsanex.portal.Portal.Response;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignInTest {

	static final String PROFILE = "xmlns:profile='http://109lab.com/ns/categories/security/profile'";

	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
	}

	@Test
	public void signInServerTokenOpensSessionWithAccount() throws Exception {
		Browser erin = new Browser();
		// An anonymous request to a private page redirects to the sign-in server, with the full
		// page URL, URL-encoded, as back.
		String login = erin.get("/private/stories").header("Location");
		assertEquals("http://localhost:8090/sso/login?back="
				+ URLEncoder.encode(Portal.URL + "/private/stories", "UTF-8"), login);
		// The login URL already has a query, so user is appended with &; the server then redirects
		// back to the portal, which must answer 200.
		assertEquals(200, erin.get(erin.get(login + "&user=erin").header("Location")).status);
		String profile = erin.get("/private/profile?r=raw").body;
		// A first sign-in creates a profile with that id and leaves it locked.
		assertTrue(profile, profile.contains("org.blaboum.profile:erin") && profile.contains("locked=\"locked\""));
	}

	@Test
	public void refusedTokenSendsBackToSignIn() throws Exception {
		// A token the sign-in server refuses opens no session and gives another redirect to
		// sign-in.
		Response refused = new Browser().get("/private/stories?user=erin&token=forged");
		assertEquals(302, refused.status);
		assertTrue(refused.header("Location").startsWith("http://localhost:8090/sso/login"));
	}

	@Test
	public void anonymousTokenGivesAnonymousSession() throws Exception {
		Browser owner = new Browser();
		owner.signIn("ivan", "/private/stories");
		owner.post("/private/stories/save", ObjectPagesTest.objects(ObjectPagesTest.object("a1", ObjectPagesTest.STORY, "")));
		Browser visitor = new Browser();
		assertEquals(200, visitor.get("/public/ivan/stories/a1/view?user=anonymous&token=ANONYMOUS_TOKEN_PLACEHOLDER").status);
		// The second request carries no token and still succeeds through the session the first one
		// opened.
		assertEquals(200, visitor.get("/public/ivan/stories/a1/view").status);
	}

	@Test
	public void locationManagerSendsSignedInUsersToTheSignInServer() throws Exception {
		Browser judy = new Browser();
		// Before sign-in there is no redirect; after it, the location goes to the sign-in server
		// with the user.
		assertEquals(null, judy.get("/location/account").header("Location"));
		judy.signIn("judy", "/private/stories");
		assertEquals("http://localhost:8090/sso/location/account?user=judy", judy.get("/location/account").header("Location"));
	}

	static Response localLogin(Browser browser, String form) throws Exception {
		return browser.post("/protected/frank@example.com/stories", "application/x-www-form-urlencoded",
				("action=login&" + form).getBytes());
	}

	@Test
	public void localLoginReturnsToTheProtectedPageOfTheCollection() throws Exception {
		// Registers from a separate browser so the login browser starts without a session.
		new Browser().post("/protected/frank@example.com/stories", "application/x-www-form-urlencoded",
				"action=register&username=frank@example.com&password=secret1&password_confirm=secret1".getBytes());
		Browser frank = new Browser();
		Response login = frank.get("/protected/frank@example.com/stories");
		assertTrue(login.body, login.body.contains("Sign in"));
		// A missing password, a wrong one and a missing username each show the sign-in form again.
		assertTrue(localLogin(frank, "username=frank@example.com").body.contains("Sign in"));
		assertTrue(localLogin(frank, "username=frank@example.com&password=secret2").body.contains("Sign in"));
		assertTrue(localLogin(frank, "password=secret1").body.contains("Sign in"));
		Response back = localLogin(frank, "username=frank@example.com&password=secret1");
		// Correct credentials redirect back to the protected page that was asked for.
		assertEquals(Portal.URL + "/protected/frank@example.com/stories", back.header("Location"));
		// The local login also opens private pages: the story saved there shows on the protected
		// list.
		frank.post("/private/stories/save", ObjectPagesTest.objects(ObjectPagesTest.object("f1", ObjectPagesTest.STORY, "title='Frank'")));
		Response list = frank.get("/protected/frank@example.com/stories");
		assertTrue(list.body, list.body.contains("Frank"));
	}

	/**
	 * Each registration uses a fresh browser, so no session carries over between attempts.
	 */
	static Response register(String form) throws Exception {
		return new Browser().post("/protected/kim@example.com/stories", "application/x-www-form-urlencoded",
				("action=register&" + form).getBytes());
	}

	@Test
	public void registrationChecksUsernameAndPassword() throws Exception {
		// Checked in turn: the username must be an e-mail address, a five-character password like
		// short fails the six-character rule, and both passwords must match; a second registration
		// of the same name is refused.
		assertTrue(register("username=kim&password=secret1&password_confirm=secret1").body.contains("e-mail address"));
		assertTrue(register("username=kim@example.com&password=short&password_confirm=short").body.contains("six characters"));
		assertTrue(register("username=kim@example.com&password=secret1&password_confirm=secret2").body.contains("passwords differ"));
		Response registered = register("username=kim@example.com&password=secret1&password_confirm=secret1");
		assertTrue(registered.body, registered.body.contains("stories list"));
		assertTrue(register("username=kim@example.com&password=secret2&password_confirm=secret2").body.contains("registered already"));
	}

	@Test
	public void invitationOfTheSponsorUnlocksTheAccount() throws Exception {
		Browser gina = new Browser();
		gina.signIn("gina", "/private/people");
		// The sponsor saves two people objects; only p1 carries an invitation token, INV-1.
		gina.post("/private/people/save", "<oml:object-list " + ObjectPagesTest.OML + " " + PROFILE + ">"
				+ "<oml:object oml:store-id='p1' oml:category='http://objectml.org/ns/Categories/people' profile:invitationToken='INV-1'/>"
				+ "<oml:object oml:store-id='p2' oml:category='http://objectml.org/ns/Categories/people'/>"
				+ "</oml:object-list>");
		Browser hank = new Browser();
		hank.signIn("hank", "/private/dashboard");
		// A wrong code redirects to the dashboard, which then shows a failure message; an empty
		// code leaves the profile locked, and INV-1 unlocks it and clears the message.
		Response refused = hank.get("/private/unlock?sponsor_email=gina&invitation_code=INV-2");
		assertEquals(Portal.URL + "/private/dashboard", refused.header("Location"));
		assertTrue(hank.get("/private/dashboard").body.contains("could not be unlocked"));
		hank.get("/private/unlock?sponsor_email=gina&invitation_code=");
		assertTrue(hank.get("/private/profile?r=raw").body.contains("locked=\"locked\""));
		hank.get("/private/unlock?sponsor_email=gina&invitation_code=INV-1");
		assertTrue(hank.get("/private/profile?r=raw").body.contains("locked=\"unlocked\""));
		assertTrue(!hank.get("/private/dashboard").body.contains("could not be unlocked"));
	}
}
