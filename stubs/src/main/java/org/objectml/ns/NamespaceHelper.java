/*
 * Stand-in for the ObjectML library's org.objectml.ns.NamespaceHelper, which cannot be had:
 * the prefixes the portal's XPath expressions use.
 */
package org.objectml.ns;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceHelper implements NamespaceContext {

	public static final String OML = "http://objectml.org/ns/200905/ObjectML";

	private final Map<String, String> uris = new HashMap<String, String>();

	public NamespaceHelper() {
		associate("oml", OML);
	}

	public void associate(String prefix, String uri) {
		uris.put(prefix, uri);
	}

	public String getNamespaceURI(String prefix) {
		String uri = uris.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String, String> entry : uris.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return (prefix == null ? Collections.<String>emptyList() : Collections.singletonList(prefix)).iterator();
	}
}
