/*
 * Keeps one base URL per zone (public, protected and private), read once at construction from
 * settings with a localhost default, and resolves paths against it into absolute URLs.
 */
package com.zalsanex.portal.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.client.utils.URIUtils;
import org.objectml.util.Settings;

/**
 * Builds the portal's own absolute URLs, from the com.109lab.portal.<zone>.location settings
 */
public class CallbackUtils {

	/**
	 * Left package-visible because ScribeUtils reads its service settings through it.
	 */
	final Settings settings;

	private final HashMap<String, URI> zoneUrls = new HashMap<String, URI>();

	public CallbackUtils(Settings settings) throws URISyntaxException {
		this.settings = settings;
		for (String zone : new String[] { "public", "protected", "private" }) {
			zoneUrls.put(zone, new URI(WebAppTools.ensureDir(settings.getProperty("com.109lab.portal." + zone
					+ ".location", "http://localhost:8080/blaboum-app/" + zone))));
		}
	}

	public String makeCallbackURL(String zone, String path) {
		return URIUtils.resolve(zoneUrls.get(zone), path).toString();
	}
}
