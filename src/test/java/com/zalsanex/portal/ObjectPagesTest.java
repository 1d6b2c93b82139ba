package com.zalsanex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsanex.portal.Portal.Browser;
import com.zalsanex.portal.Portal.Response;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectPagesTest {

	static final String OML = "xmlns:oml='http://objectml.org/ns/200905/ObjectML'";
	static final String STORY = "http://109lab.com/ns/categories/content/story";

	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
	}

	static String objects(String objects) {
		return "<oml:object-list " + OML + ">" + objects + "</oml:object-list>";
	}

	@Test
	public void signedInUserListsSection() throws Exception {
		Browser bob = new Browser();
		assertEquals(200, bob.signIn("bob", "/private/stories").status);
		bob.post("/private/stories/save", objects("<oml:object oml:store-id='s1' oml:category='" + STORY + "' title='First'/>"));
		Response list = bob.get("/private/stories");
		assertEquals(200, list.status);
		assertTrue(list.body, list.body.contains("First"));
	}
}
