/*
 * Exercises the object pages of a section against the embedded portal: listing, viewing with
 * renderers, creating, saving by XML, form and multipart, updating, deleting, PDF preview, search,
 * OPTIONS, and access by another user to public pages. Two browsers sign in before the tests, and
 * the first saves stories s1 and s2, which several tests read.
 */
package com.zalsanex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanex.portal.Portal.Browser;
import com.zalsanex.portal.Portal.Response;

import java.security.MessageDigest;

import org.apache.http.client.methods.HttpOptions;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectPagesTest {

	static final String OML = "xmlns:oml='http://objectml.org/ns/200905/ObjectML'";
	static final String STORY = "http://109lab.com/ns/categories/content/story";
	static final String CHAPTER = "http://109lab.com/ns/categories/styles/chapter";

	static Browser bob = new Browser();
	static Browser alice = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
		bob.signIn("bob", "/private/stories");
		alice.signIn("alice", "/private/stories");
		bob.post("/private/stories/save", objects(object("s1", STORY, "title='First'")
				+ object("s2", STORY, "title='Second'")));
	}

	/**
	 * Wraps objects into the oml:object-list that the save, update and delete actions take.
	 */
	static String objects(String objects) {
		return "<oml:object-list " + OML + ">" + objects + "</oml:object-list>";
	}

	/**
	 * One empty oml:object element; attributes is spliced in as raw XML text.
	 */
	static String object(String id, String category, String attributes) {
		return "<oml:object oml:store-id='" + id + "' oml:category='" + category + "' " + attributes + "/>";
	}

	@Test
	public void signedInUserListsSection() throws Exception {
		Response list = bob.get("/private/stories");
		assertEquals(200, list.status);
		assertTrue(list.body, list.body.contains("First") && list.body.contains("Second"));
	}

	@Test
	public void viewRendersOneObjectAndRawPassesTheStoreAnswer() throws Exception {
		Response view = bob.get("/private/stories/s1");
		assertTrue(view.body, view.body.contains("<html>") && view.body.contains("First") && !view.body.contains("Second"));
		// r=raw skips the HTML and returns the store's object-list; an unknown renderer name gives
		// 404.
		Response raw = bob.get("/private/stories/s1/view?r=raw");
		assertTrue(raw.body, raw.body.startsWith("<oml:object-list") && raw.body.contains("title=\"First\""));
		assertEquals(404, bob.get("/private/stories/s1/view?r=nosuchrenderer").status);
	}

	@Test
	public void newRedirectsToEditWithTheQueryAsContext() throws Exception {
		// The new action answers 302 to a relative edit path, so the test joins it to the section
		// path; the field.title value must come back as the edit form's value.
		Response created = bob.get("/private/stories/new?field.title=Draft");
		assertEquals(302, created.status);
		String location = created.header("Location");
		assertTrue(location, location.endsWith("/edit"));
		Response edit = bob.get("/private/stories/" + location);
		assertTrue(edit.body, edit.body.contains("value=\"Draft\""));
	}

	@Test
	public void formSaveUpdateAndDeleteWriteTheStore() throws Exception {
		bob.post("/private/stories/s3/save", "application/x-www-form-urlencoded", "field.title=Third".getBytes());
		assertTrue(bob.get("/private/stories/s3/view?r=raw").body.contains("title=\"Third\""));
		// update merges: the new mood attribute joins the title saved before.
		bob.post("/private/stories/update", objects(object("s3", STORY, "mood='calm'")));
		String updated = bob.get("/private/stories/s3/view?r=raw").body;
		assertTrue(updated, updated.contains("title=\"Third\"") && updated.contains("mood=\"calm\""));
		// delete takes an object with only its id and category.
		bob.post("/private/stories/delete", objects(object("s3", STORY, "")));
		assertFalse(bob.get("/private/stories/s3/view?r=raw").body.contains("s3"));
		bob.post("/private/stories/s4/save", "multipart/form-data; boundary=b",
				"--b\r\nContent-Disposition: form-data; name=\"field.title\"\r\n\r\nFourth\r\n--b--\r\n".getBytes());
		assertTrue(bob.get("/private/stories/s4/view?r=raw").body.contains("title=\"Fourth\""));
	}

	@Test
	public void previewAnswersPdf() throws Exception {
		Response preview = bob.get("/private/stories/s1/preview?r=raw");
		assertTrue(preview.header("Content-Type").startsWith("application/pdf"));
		// A PDF file starts with the five bytes %PDF-.
		assertTrue(new String(preview.bytes, 0, 5).equals("%PDF-"));
	}

	@Test
	public void otherActionsSearchAndTriggerSends() throws Exception {
		// Posting an oml:search to list filters on title, so only s2 may appear.
		Response found = bob.post("/private/stories/list?r=raw", "<oml:search " + OML + "><oml:filter oml:field='title'>"
				+ "<oml:value>Second</oml:value></oml:filter></oml:search>");
		assertTrue(found.body, found.body.contains("s2") && !found.body.contains("s1"));
		Response trigger = bob.get("/private/trigger?r=raw");
		assertTrue(trigger.body, trigger.body.contains("oml:action=\"action.object.trigger\""));
	}

	@Test
	public void optionsAnswersAllowedMethods() throws Exception {
		Response options = bob.send(new HttpOptions(Portal.URL + "/private/stories"));
		assertEquals("OPTIONS, TRACE, GET, POST", options.header("Allow"));
	}

	@Test
	public void keptListIsReloadedWhenItsCategoryIsWritten() throws Exception {
		// A fresh user whose dashboard keeps a list of chapters, which must be reloaded once a
		// chapter is saved.
		Browser carol = new Browser();
		carol.signIn("carol", "/private/dashboard");
		assertFalse(carol.get("/private/dashboard").body.contains("c1"));
		carol.post("/private/chapters/save", objects(object("c1", CHAPTER, "")));
		assertTrue(carol.get("/private/dashboard").body.contains("chapters: c1"));
	}

	@Test
	public void redirectSendsToItsTarget() throws Exception {
		assertTrue(bob.get("/home").header("Location").endsWith("/blaboum-app/private/dashboard"));
	}

	@Test
	public void othersReachOnlyGlobalCategoriesOrWithToken() throws Exception {
		// Another user may view s1 and list chapters, but may not list stories or edit without a
		// token.
		assertEquals(200, alice.get("/public/bob/stories/s1/view").status);
		assertEquals(401, alice.get("/public/bob/stories").status);
		assertEquals(200, alice.get("/public/bob/chapters").status);
		assertEquals(401, alice.get("/public/bob/stories/s1/edit").status);
		// The token is the SHA-256 hex of the request's context as key=value lines in alphabetical
		// key order, followed by a fixed text the portal also holds; altering its digits must give
		// 401.
		String token = sha256("context.how.renderer=edit\ncontext.what.action=action.object.edit\n"
				+ "context.what.category=" + STORY + "\ncontext.what.collection=bob\ncontext.what.object=s1\n"
				+ "context.where.path-action=edit\ncontext.where.zone=public\ncontext.who.user=alice\nchange-this-secret");
		assertEquals(200, alice.get("/public/bob/stories/s1/edit?token=" + token).status);
		assertEquals(401, alice.get("/public/bob/stories/s1/edit?token=" + token.replace('a', 'b')).status);
	}

	@Test
	public void pathsWithoutZoneOrSectionAreNotFound() throws Exception {
		// A zone without a section, and an unknown zone, both give 404.
		assertEquals(404, bob.get("/private").status);
		assertEquals(404, bob.get("/nozone/stories").status);
	}

	/**
	 * Hex of the UTF-8 digest, two lowercase digits per byte: %02x prints byte -1 as ff, so the
	 * result is always 64 characters.
	 */
	static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
