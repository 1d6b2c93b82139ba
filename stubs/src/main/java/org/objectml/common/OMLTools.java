/*
 * Stand-in for the ObjectML library's org.objectml.common.OMLTools, which cannot be had:
 * categories of sections and objects.
 */
package org.objectml.common;

import java.net.URI;

import org.objectml.ns.NamespaceHelper;
import org.objectml.util.Settings;
import org.w3c.dom.Element;

public class OMLTools {

	/** the category configured for a section as com.109lab.portal.category.<section> */
	public static String lookupCategory(Settings settings, String section) {
		return settings.getProperty("com.109lab.portal.category." + section);
	}

	public static URI determineCategoryURI(Element object) {
		String category = object.getAttributeNS(NamespaceHelper.OML, "category");
		return category.length() == 0 ? null : URI.create(category);
	}
}
