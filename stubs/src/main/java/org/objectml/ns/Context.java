/*
 * Stand-in for the ObjectML library's org.objectml.ns.Context, which cannot be had:
 * the names of the request context values that the portal passes from filter to filter.
 */
package org.objectml.ns;

import java.util.Map;
import java.util.TreeMap;

public class Context {

	public static class Param {
		public static final String HOW_DEBUG = "context.how.debug";
		public static final String HOW_RENDERER = "context.how.renderer";
		public static final String HOW_SYSTEM_VERSION = "context.how.system-version";
		public static final String WHAT_ACTION = "context.what.action";
		public static final String WHAT_CATEGORY = "context.what.category";
		public static final String WHAT_COLLECTION = "context.what.collection";
		public static final String WHAT_OBJECT = "context.what.object";
		public static final String WHERE_PATH = "context.where.path";
		public static final String WHERE_PATH_ACTION = "context.where.path-action";
		public static final String WHERE_SECTION = "context.where.section";
		public static final String WHERE_SERVLET = "context.where.servlet";
		public static final String WHERE_SERVLET_CONTEXT = "context.where.servlet-context";
		public static final String WHERE_STATIC = "context.where.static";
		public static final String WHERE_ZONE = "context.where.zone";
		public static final String WHO_PROFILE = "context.who.profile";
		public static final String WHO_USER = "context.who.user";

		/** the keys a context is filled from; "token" carries a shared link's token */
		public static final String[] names = { HOW_DEBUG, HOW_RENDERER, HOW_SYSTEM_VERSION,
				WHAT_ACTION, WHAT_CATEGORY, WHAT_COLLECTION, WHAT_OBJECT, WHERE_PATH,
				WHERE_PATH_ACTION, WHERE_SECTION, WHERE_SERVLET, WHERE_SERVLET_CONTEXT,
				WHERE_STATIC, WHERE_ZONE, WHO_PROFILE, WHO_USER, "token" };
	}

	public static String asString(Map<String, String> context) {
		return new TreeMap<String, String>(context).toString();
	}

	/** the object, category and collection that a context asks for */
	public static String whatString(Map<String, String> context) {
		return "object " + context.get(Param.WHAT_OBJECT) + " of category "
				+ context.get(Param.WHAT_CATEGORY) + " in collection "
				+ context.get(Param.WHAT_COLLECTION);
	}
}
