/*
 * Turns each HTTP request into a flat context map, checks it, and copies it into request
 * attributes before passing the request on. updateContextWithHttpRequest gathers values from
 * request parameters, headers, request attributes and the session. completeContext parses the path
 * /zone/[collection/]section-or-trigger/[object]/[action] and fills defaults for collection,
 * action, renderer, category and static location. validateRequest lets a user into their own
 * collection. Any other access needs a globally readable category or a token hashed from the
 * request's key values. Path and access errors come back as HttpResponseException and become an
 * HTTP error, so the chain is never reached.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.connect.SSOTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.HttpResponseException;
import org.apache.log4j.Logger;
import org.objectml.common.OMLTools;
import org.objectml.ns.Context;
import org.objectml.util.Settings;

public class ActionFilter implements Filter {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ActionFilter.class);
	
	private Settings settings;
	private SSOTools security;

	/**
	 * Path segments read as an action rather than an object id when they are the last segment.
	 */
	@SuppressWarnings("serial")
	static HashSet<String> actionNames = new HashSet<String>() {{
			add("new");
			add("edit");
			add("view");
			add("preview");
			add("delete");
			add("save");
			add("update");
			add("list");
			add("trigger");
	}};
	
	/**
	 * Parameters whose values are kept in the session across requests; an empty or RESET value
	 * removes them.
	 */
	@SuppressWarnings("serial")
	HashMap<String, Boolean> httpParamStickiness = new HashMap<String, Boolean>() {{
		put(Context.Param.HOW_DEBUG, true);
		put(Context.Param.WHERE_STATIC, true);
		put(Context.Param.HOW_SYSTEM_VERSION, true);
	}};

	/**
	 * Keys skipped for request parameters and headers, so their values come only from request
	 * attributes or the session.
	 */
	@SuppressWarnings("serial")
	private static final HashSet<String> identityParams = new HashSet<String>() {{
		add(Context.Param.WHO_USER);
		add(Context.Param.WHO_PROFILE);
	}};

	/**
	 * Short query parameter names, e.g. the renderer is read from r; header lookups still use the
	 * full key.
	 */
	@SuppressWarnings("serial")
	HashMap<String, String> httpParamShort = new HashMap<String, String>() {{
		put(Context.Param.HOW_RENDERER, "r");
		put(Context.Param.HOW_DEBUG, "d");
		put(Context.Param.HOW_SYSTEM_VERSION, "v");
	}};

	public void init(FilterConfig config) throws ServletException {
		settings = Settings.wrapFilterConfig(config);
		try {
			security = new SSOTools(settings);
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}
	}
	
	public void doFilter(ServletRequest sRequest,
			ServletResponse sResponse, FilterChain chain)
	throws ServletException, IOException {
		if(sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse){
			HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
			
			Map<String, String> context = new HashMap<String, String>();
			
			updateContextWithHttpRequest(context, httpRequest);
			logger.debug("Context before  completion: " + Context.asString(context));

			try {
				completeContext(settings, context);
				logger.debug("Context after completion: " + Context.asString(context));
			
				// Runs after completion, so defaults such as the collection taken from the user
				// are part of the access check.
				validateRequest(context);

				for (Map.Entry<String, String> entry: context.entrySet()) {
					httpRequest.setAttribute(entry.getKey(), entry.getValue());
				}
				
				// Also exposes the collection under the plain name collection.
				httpRequest.setAttribute("collection", context.get(Context.Param.WHAT_COLLECTION));
				
				chain.doFilter(httpRequest, httpResponse);
				
			} catch (HttpResponseException e) {
				// The exception's status and message go to the client, e.g. 404 for an unknown
				// zone or 401 for a refused collection, and the chain is skipped.
				httpResponse.sendError(e.getStatusCode(), e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Consumes segments left to right with index i, and every segment must be used:
	 * /public/alice/stories/42/edit gives zone public, collection alice, section stories, object
	 * 42 and path action edit. In the private zone no collection segment is read, so
	 * /private/stories/edit gives section stories and action edit, and the collection later
	 * defaults to the user. An unknown zone, a missing section or leftover segments give 404.
	 */
	public static void completeContext(Settings settings, Map<String, String> context) throws HttpResponseException
	{
		String[] path = extractPath(context.get(Context.Param.WHERE_PATH));
		String zone = null;
		int i = 0;
		int len = path.length;
		if (i < len) {
			zone = path[i++];
			if (!validZone(zone)) {
				throw new HttpResponseException(HttpServletResponse.SC_NOT_FOUND, "Zone " + zone + " does not exist");
			}
			context.put(Context.Param.WHERE_ZONE, zone);
		}

		if (zone == null) {
			throw new HttpResponseException(HttpServletResponse.SC_NOT_FOUND, "No  zone");
		}
		
		if (i < len && !"private".equals(zone)) {
			context.put(Context.Param.WHAT_COLLECTION, path[i++]);
		}
		
		if (i < len) {
			String triggerOrSection = path[i++];
			// The word trigger in the section slot sets the path action instead of a section.
			if ("trigger".equals(triggerOrSection)) {
				context.put(Context.Param.WHERE_PATH_ACTION, "trigger");
			} else {
				context.put(Context.Param.WHERE_SECTION, triggerOrSection);
			}
		} else {
			throw new HttpResponseException(HttpServletResponse.SC_NOT_FOUND, "No  section");
		}
		
		// A segment is an object id when another segment follows it or when it is not an action
		// name, so /public/alice/stories/edit/view has object edit and action view, while
		// /public/alice/stories/edit has no object.
		if (i < len && (i + 1 < len || !actionNames.contains(path[i]))) {
			context.put(Context.Param.WHAT_OBJECT, path[i++]);
		}
		
		if (i < len && actionNames.contains(path[i])) {
			context.put(Context.Param.WHERE_PATH_ACTION, path[i++]);
		}
		
		// Defaults are applied only once the whole path has been consumed.
		if (i == len) {
			if (context.get(Context.Param.WHAT_COLLECTION) == null) {
				context.put(Context.Param.WHAT_COLLECTION, context.get(Context.Param.WHO_USER));
			}
			
			if (context.get(Context.Param.WHERE_PATH_ACTION) == null) {
				context.put(Context.Param.WHERE_PATH_ACTION, "view");
			}
			
			String section = context.get(Context.Param.WHERE_SECTION);
			if (context.get(Context.Param.WHAT_CATEGORY) == null && section != null) {
				String category = OMLTools.lookupCategory(settings, section);
				if (category != null) {
					context.put(Context.Param.WHAT_CATEGORY, category);
				}
			}
			
			if (context.get(Context.Param.HOW_RENDERER) == null) {
				String action = context.get(Context.Param.WHERE_PATH_ACTION);
				// A plain view without an object renders as a list; otherwise the renderer equals
				// the path action, e.g. edit.
				if ("view".equals(action) && context.get(Context.Param.WHAT_OBJECT) == null) {
					context.put(Context.Param.HOW_RENDERER, "list");
				} else {
					context.put(Context.Param.HOW_RENDERER, action);
				}
			}

			if (context.get(Context.Param.WHAT_ACTION) == null) {
				// e.g. path action edit gives action.object.edit.
				String action = "action.object." + context.get(Context.Param.WHERE_PATH_ACTION);
				context.put(Context.Param.WHAT_ACTION, action);
			}
			
			if (context.get(Context.Param.WHERE_STATIC) == null) {
				// When no setting exists, the static location falls back to the servlet context
				// path.
				String staticLocation = settings.getProperty("com.109lab.portal.static.location", context.get(Context.Param.WHERE_SERVLET_CONTEXT));
				if (staticLocation != null) {
					context.put(Context.Param.WHERE_STATIC, staticLocation);
				}
			}

		} else {
			throw new HttpResponseException(HttpServletResponse.SC_NOT_FOUND, String.join("/", path));
		}
	}

	/**
	 * Drops the first character and splits the rest on slashes; String.split discards trailing
	 * empty strings, so /public/alice/ gives public and alice.
	 */
	private static String[] extractPath(String pathString) {
		if (pathString != null) {
			if (pathString.length() == pathString.lastIndexOf('/')) {
				pathString = pathString.substring(1, pathString.length());
			} else {
				pathString = pathString.substring(1);
			}
			return pathString.split("/");
		}

		return null;
	}

	/**
	 * The same-user check ignores case, so user Alice may open collection alice. Other users, or
	 * requests with no user, need a globally authorized category or a valid token, else 401.
	 */
	private void validateRequest(Map<String, String> context) throws HttpResponseException
	{
		String user = null;
		
		if (context.get(Context.Param.WHAT_COLLECTION) == null) {
			throw new HttpResponseException(HttpServletResponse.SC_NOT_FOUND, "No collection");
		} else {
			if ((user = context.get(Context.Param.WHO_USER)) == null
					|| !context.get(Context.Param.WHAT_COLLECTION).toLowerCase().equals(user.toLowerCase())) {
				
				if (!checkGloballyAuthorized(context)
						&& !haveValidToken(context)) {
					
					throw new HttpResponseException(HttpServletResponse.SC_UNAUTHORIZED, "User "
							+ context.get(Context.Param.WHO_USER)
							+ " cannot access " + Context.whatString(context));
				}
			}
		}
	}

	private boolean checkGloballyAuthorized(Map<String, String> context)
	{
		String category = context.get(Context.Param.WHAT_CATEGORY);
		String action   = context.get(Context.Param.WHERE_PATH_ACTION);
		String object   = context.get(Context.Param.WHAT_OBJECT);
		
		// Viewing a single object is open for the story, chapter, people and printout categories;
		// every other action is open only for chapters.
		if ("view".equals(action) && object != null) {
			return "http://109lab.com/ns/categories/content/story"    .equals(category)
				|| "http://109lab.com/ns/categories/styles/chapter"    .equals(category)
				|| "http://objectml.org/ns/Categories/people"          .equals(category)
				|| "http://109lab.com/ns/categories/content/printout"  .equals(category);
		} else {
			// return without test whether there is actually an object in the collection
			
			return "http://109lab.com/ns/categories/styles/chapter"   .equals(category);
		}
	}

	/**
	 * Keys whose values, when present, go into the token hash; their order here does not matter
	 * because the values are collected into a map.
	 */
	static String tokenParamKeys[] = new String[] {
		Context.Param.WHAT_COLLECTION,
		Context.Param.WHAT_CATEGORY,
		Context.Param.WHAT_OBJECT,
		Context.Param.WHAT_ACTION,
		Context.Param.WHERE_PATH_ACTION,
		Context.Param.WHO_USER,
		Context.Param.WHERE_ZONE,
		Context.Param.HOW_RENDERER,
	};
	
	private boolean haveValidToken(Map<String, String> context)
	{
		// The given token must equal the hash SSOTools computes over only the non-null listed
		// values. Whoever issues a token must therefore use the same subset, after path defaults
		// such as the view action and renderer are filled in.
		String givenToken = context.get("token");
		if (givenToken != null) {
			Map<String, String> tokenParams = new HashMap<String, String>();
			for (String tokenKey: tokenParamKeys) {
				String value = context.get(tokenKey);
				if (value != null) {
					tokenParams.put(tokenKey, value);
				}
			}
			
			return givenToken.equals(security.sha256(tokenParams));
			
		} else {
			return false;
		}
	}

	/**
	 * Fills the context from request parameters, headers, request attributes and
	 * session values (identity values from request attributes and session values
	 * only), then adds the path, server name and context path.
	 * Sticky parameters are stored in (or removed from) the session instead.
	 */
	private void updateContextWithHttpRequest(Map<String, String> context, HttpServletRequest httpRequest) throws HttpResponseException
	{
		HttpSession session = httpRequest.getSession();
		for (String key: Context.Param.names) {
			String value = null;
			// For identity keys this skips both the parameter and header lookups.
			boolean fromClient = !identityParams.contains(key);

			value = fromClient ? httpRequest.getParameter(shrinkToHttpParam(key)) : null;
			if (value != null) {
				Boolean isSticky = httpParamStickiness.get(key);
				// A sticky parameter updates the session and then falls through without continue.
				// Unless a header or request attribute supplies the key, the session step below
				// then puts the value just stored into the context; after RESET the key is left
				// out.
				if (isSticky != null && isSticky) {
					// Sticky values
					if (!"".equals(value) && !"RESET".equals(value)) {
						session.setAttribute(key, value);
					} else {
						session.removeAttribute(key);
					}
	
				} else {
					context.put(key, value);
					continue;
				}
			}
			
			value = fromClient ? httpRequest.getHeader(key) : null;
			if (value != null) {
				context.put(key, value);
				continue;
			}

			value = (String) httpRequest.getAttribute(key);
			if (value != null) {
				context.put(key, value);
				continue;
			}

			value = (String) session.getAttribute(key);
			if (value != null) {
				context.put(key, value);
				continue;
			}
		}
		
		// Servlet path and path info are joined, e.g. /public with /alice/stories gives
		// /public/alice/stories.
		String pathInfo = httpRequest.getPathInfo();
		if (pathInfo == null) {
			pathInfo = httpRequest.getServletPath();
		} else {
			pathInfo = httpRequest.getServletPath() + pathInfo;
		}

		if (pathInfo != null) {
			context.put(Context.Param.WHERE_PATH, pathInfo);
		}
		
		String serverName = httpRequest.getServerName();
		if (serverName != null) {
			context.put(Context.Param.WHERE_SERVLET, serverName);
		}
		
		String servletContext = httpRequest.getContextPath();
		if (servletContext != null) {
			context.put(Context.Param.WHERE_SERVLET_CONTEXT, servletContext);
		}
	}

	private String shrinkToHttpParam(String key) {
		if (httpParamShort.containsKey(key)) {
			return httpParamShort.get(key);
		} else {
			return key;
		}
	}
	
	public void destroy() {}
	
	/**
	 * Only these three zone names are accepted.
	 */
	private static boolean validZone(String zone)
	{
		return
				"public"   .equals(zone)
			||	"protected".equals(zone)
			||	"private"  .equals(zone)
			;
	}
}
