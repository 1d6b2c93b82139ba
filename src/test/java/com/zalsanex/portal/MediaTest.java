/*
 * Runs media tests against the embedded portal: one user signs in once and uploads a generated PNG
 * whose resource id the cache tests share. The tests cover raw and multipart uploads, images
 * scaled to mapped sizes, 404s for unmapped paths, the redirect to a loader image when the caller
 * will not wait, and the event that removes cached thumbnails, including that it stays within the
 * cache folder.
 */
package com.zalsanex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanex.portal.Portal.Browser;
import com.zalsanex.portal.Portal.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaTest {

	static final String USER = "dora@example.com";
	static Browser dora = new Browser();
	static String resource;

	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
		dora.signIn(USER, "/private/dashboard");
		// Runs after Portal.start and signIn, since the upload goes to a private path and needs
		// the session the browser's cookies now hold.
		resource = (String) upload(dora, "/private/media/upload").get("resource");
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A blank 400x200 image, so scaled copies keep a 2:1 ratio: the tests expect width 100
		// with height 50 for the small size.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Sends the PNG as the whole body with its name in X-File-Name, then reads the JSON answer as
	 * a map with keys such as resource, object and success.
	 */
	static java.util.Map<?, ?> upload(Browser browser, String path) throws Exception {
		HttpPost post = new HttpPost(Portal.URL + path);
		post.setHeader("X-File-Name", "picture.png");
		post.setEntity(new ByteArrayEntity(png()));
		return new ObjectMapper().readValue(browser.send(post).body, java.util.Map.class);
	}

	static BufferedImage image(Response response) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(response.bytes));
	}

	@Test
	public void rawUploadWithCategoryCreatesResourceAndObject() throws Exception {
		// With a category parameter the upload also creates an object of that category, whose raw
		// view must name the uploaded resource.
		java.util.Map<?, ?> answer = upload(dora, "/private/media/upload?oml-category=http://109lab.com/ns/categories/content/story");
		assertEquals(Boolean.TRUE, answer.get("success"));
		String object = dora.get("/private/stories/" + answer.get("object") + "/view?r=raw").body;
		assertTrue(object, object.contains("oml:resource=\"" + answer.get("resource") + "\""));
	}

	@Test
	public void multipartUploadIsStored() throws Exception {
		// Hand-built multipart body with boundary b: a filename field, then the file part whose
		// PNG bytes follow this header, closed by --b-- below.
		String head = "--b\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\npage.png\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"page.png\"\r\nContent-Type: image/png\r\n\r\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.getBytes("UTF-8"));
		body.write(png());
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		Response answer = dora.post("/private/media/upload", "multipart/form-data; boundary=b", body.toByteArray());
		String id = (String) new ObjectMapper().readValue(answer.body, java.util.Map.class).get("resource");
		assertEquals(100, image(dora.get("/image/small/" + id + ".jpg")).getWidth());
	}

	@Test
	public void cacheLoadsResourcesAtTheMappedSize() throws Exception {
		Response small = dora.get("/image/small/" + resource + ".jpg");
		assertEquals(200, small.status);
		assertTrue(small.header("Expires") != null);
		assertEquals(50, image(small).getHeight());
		assertEquals(300, image(dora.get("/resource/" + USER + "/300x300/" + resource + ".jpg")).getWidth());
		// A new browser with no session still gets the composed cover at 144dpi, expected to be
		// 800 pixels wide.
		BufferedImage composed = image(new Browser().get("/resource/" + USER + "/" + resource + "/144dpi/cover.png"));
		assertEquals(800, composed.getWidth());
	}

	@Test
	public void pathsNoMapperTakesAreNotFound() throws Exception {
		assertEquals(404, dora.get("/image/huge/" + resource + ".jpg").status);
		assertEquals(404, dora.get("/resource/dora/small/" + resource + ".jpg").status);
	}

	@Test
	public void loadWithoutWaitingRedirectsToTheLoader() throws Exception {
		// With wait=no the portal redirects at once instead of scaling; the host is stripped so
		// only the path is compared, and the loader image itself must be served.
		Response redirect = dora.get("/image/large/" + resource + ".jpg?wait=no");
		assertEquals("/blaboum-app/109/media/ajax-loader.gif", redirect.header("Location").replaceFirst("^http://[^/]+", ""));
		assertEquals(200, dora.get(redirect.header("Location")).status);
	}

	static Response removeThumbnails(Browser browser, String id) throws Exception {
		// Posts the thumbnail-removal event for a resource with an XML body, which the answer is
		// expected to echo.
		return browser.post("/private/events?context.what.action=action.media.thumbnails.remove&resourceId=" + id, "<removed/>");
	}

	@Test
	public void thumbnailActionDeletesTheCollectionsCachedFiles() throws Exception {
		// Fetching the small size first writes this file under the user's collection in the cache,
		// so its removal can be seen.
		File cached = new File(Portal.WEBAPP, "resource/" + USER + "/small/" + resource + ".jpg");
		dora.get("/resource/" + USER + "/small/" + resource + ".jpg");
		assertTrue(cached.exists());
		Response answer = removeThumbnails(dora, resource);
		assertTrue(answer.body, answer.body.contains("<removed/>"));
		assertFalse(cached.exists());
		// A multipart request works too: the text/xml part is what must come back in the answer.
		Response multipart = dora.post("/private/events?context.what.action=action.media.thumbnails.remove&resourceId=" + resource,
				"multipart/form-data; boundary=b", ("--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nx\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"body\"\r\nContent-Type: text/xml\r\n\r\n<sent/>\r\n--b--\r\n").getBytes());
		assertTrue(multipart.body, multipart.body.contains("<sent/>"));
		assertEquals(404, dora.post("/private/events?context.what.action=action.unknown", "<x/>").status);
		assertEquals("OPTIONS, TRACE, GET, POST", dora.send(new HttpOptions(Portal.URL + "/private/events")).header("Allow"));
	}

	@Test
	public void thumbnailRemovalStaysInsideTheCache() throws Exception {
		// Plants a file beside the cache folder, then signs in a user whose name starts with ..
		// and removes thumbnails; the planted file must survive.
		File outside = new File(Portal.WEBAPP, "outside/" + resource + ".jpg");
		FileUtils.writeStringToFile(outside, "keep", "UTF-8");
		Browser climber = new Browser();
		climber.signIn("../outside", "/private/dashboard");
		removeThumbnails(climber, resource);
		assertTrue(outside.exists());
	}
}
