/*
 * Guards requests behind single sign-on. An HTTP request passes if it carries the fixed master
 * token, a token the SSO service validates, a session that already holds a user, or the anonymous
 * token. Otherwise the browser is redirected to the SSO login with a return URL in the zone it
 * asked for. Each successful check stores the user, profile and collection in the session through
 * initSession, and haveValidSession looks for that user on later requests. The return URLs and the
 * SSO helper are built once in init.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.client.StoreClient;
import com.zalsanex.connect.SSOTools;
import com.zalsanex.portal.utils.BrokerConnectionManager;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.utils.URIUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;

public class ExternalizedUserManager extends ManagerFilter {

    static Logger logger = Logger.getLogger(ExternalizedUserManager.class);

    SSOTools ssoTools;

    /**
     * These are the base URLs the return address is resolved against. The private, protected and
     * public ones go through ensureDir before parsing.
     */
    URI staticUrl, privateUrl, protectedUrl, publicUrl;

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // Must come first, because it fills in the settings and context that the URL lookups and
        // store access below depend on.
        super.init(config);

        try {
            staticUrl = new URI(settings.getProperty("com.109lab.portal.static.location",
                    "http://localhost:8080/blaboum-app"));

            privateUrl = new URI(
                    WebAppTools.ensureDir(settings.getProperty("com.109lab.portal.private.location",
                            "http://localhost:8080/blaboum-app/private")));

            protectedUrl = new URI(WebAppTools.ensureDir(settings.getProperty(
                    "com.109lab.portal.protected.location",
                    "http://localhost:8080/blaboum-app/protected")));

            publicUrl = new URI(WebAppTools.ensureDir(settings.getProperty(
                    "com.109lab.portal.public.location",
                    "http://localhost:8080/blaboum-app/public")));

            // A malformed URL, here or inside SSOTools, prevents the filter from starting.
            ssoTools = new SSOTools(settings);
        } catch (URISyntaxException e) {
            throw new ServletException(e);
        }

    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain)
            throws IOException, ServletException {

        if (sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
            HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
            HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
            // getSession() creates a session when none exists, so every later branch has a session
            // to log and fill.
            HttpSession session = httpRequest.getSession();

            // The method returns false as written, so the request continues to the next checks.
            // When the fixed token matches, it has already put the user into the session, and
            // haveValidSession then succeeds below.
            if (haveValidMasterData(httpRequest)) {
                // Do not authenticate
                chain.doFilter(sRequest, sResponse);
                return;

            }

            // A non-null stream means the SSO service accepted the user and token. The stream is
            // the service's answer, and it is later handed to the store to set up the account.
            InputStream authResult = haveValidAuthData(httpRequest);

            if (authResult != null) { // We come from validation
                logger.debug(session.getId() + "> We have valid authdata.");
                StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);

                try {
                    // initSession, called inside haveValidAuthData, has just set this attribute to
                    // the lowercased user name.
                    store.doInitAccount((String) session.getAttribute("collection"), authResult);
                } catch (StoreException e) {
                    logger.error(e);
                    return;
                } finally {
                    // The finally block closes the store client and continues the chain both when
                    // doInitAccount succeeds and when it throws.
                    store.close();
                    chain.doFilter(sRequest, sResponse);
                }
                return;
            }

            if (haveValidSession(session)) {
                logger.debug(session.getId() + "> Session is valid.");
                // We are ok, we can process this query
                chain.doFilter(sRequest, sResponse);
                return;
            }

            if (wantAnonymousSession(httpRequest)) {
                logger.debug(session.getId() + "> Valid anonymous session request.");
                // We are ok, we can process this query
                chain.doFilter(sRequest, sResponse);
                return;
            }

            // Create auth request
            String path = httpRequest.getPathInfo();
            // Joins the servlet path and the path info. For example, servlet path "/private" with
            // path info "/docs/a.html" gives "/private/docs/a.html".
            if (path == null) {
                path = httpRequest.getServletPath();
            } else {
                path = httpRequest.getServletPath() + path;
            }

            // Searches for the slash after the zone, skipping the leading one. In
            // "/private/docs/a.html" it is at index 8, so zone is "private" and zonePath is
            // "docs/a.html".
            int slash = path.indexOf('/', 1);
            if (slash < 0) {
                // Path has only a zone, such as "/private"
                slash = path.length();
            }
            String zone = path.substring(1, slash);
            // With no second slash, as in "/private", slash equals the length and zonePath is
            // empty, so the return URL is the zone base itself.
            String zonePath = slash < path.length() ? path.substring(slash + 1) : "";

            URI backurl;

            if ("private".equals(zone)) {
                backurl = URIUtils.resolve(privateUrl, zonePath);
            } else if ("protected".equals(zone)) {
                backurl = URIUtils.resolve(protectedUrl, zonePath);
            } else if ("public".equals(zone)) {
                backurl = URIUtils.resolve(publicUrl, zonePath);
            } else {
                // Any other zone falls back to the private base URL and drops its sub-path.
                backurl = privateUrl;
            }

            logger.debug(session.getId() + "> Redirecting since we are not connected (return '"
                    + backurl + "').");
            // The return URL is embedded in the SSO login request, so after login the user comes
            // back to the page first asked for.
            String redirectReq = ssoTools.makeAuthRequestURI(backurl).toASCIIString();
            httpResponse.sendRedirect(redirectReq);
        }
    }

    /**
     * Looks up the user in this order: the "user" request parameter, a cookie named "user", then
     * the session's user attribute. The first non-null value wins, and null means none was found.
     */
    private String getUser(HttpServletRequest httpRequest) {
        String user = null;

        if (user == null) {
            user = httpRequest.getParameter("user");
        }

        if (user == null) {
            Cookie cookies[] = httpRequest.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length && user == null; i++) {
                    if ("user".equals(cookies[i].getName())) {
                        user = cookies[i].getValue();
                    }
                }
            }
        }

        if (user == null) {
            HttpSession session = httpRequest.getSession();
            if (session != null) {
                user = (String) session.getAttribute(Context.Param.WHO_USER);
            }
        }
        return user;
    }

    private boolean haveValidMasterData(HttpServletRequest httpRequest) {
        boolean login = false;

        String user = getUser(httpRequest);

        String token = httpRequest.getParameter("token");

        // The session is seeded only when a user is present and the token equals the fixed
        // constant.
        if ("MASTER_TOKEN_PLACEHOLDER".equals(token) && user != null) {
            initSession(httpRequest, user);
        }

        return login;
    }

    private InputStream haveValidAuthData(HttpServletRequest httpRequest) {
        InputStream result = null;

        String user = getUser(httpRequest);

        String token = httpRequest.getParameter("token");
        // The time value comes from the SSO helper, not from the request, and is passed with the
        // user and token to checkToken.
        String time = ssoTools.getTime();

        if (user != null && token != null && time != null) {
            logger.debug("Checking auth data :  user=" + user + " time=" + time);
            try {
                // A URISyntaxException while building the check is logged, and the check counts as
                // failed.
                result = ssoTools.checkToken(user, token, time);
            } catch (URISyntaxException e) {
                logger.error(e);
            }
        }
        if (result != null) {
            initSession(httpRequest, user);
        }

        return result;
    }

    private boolean haveValidSession(HttpSession session) {
        // A session counts as valid once any branch has stored a user in it. A null session counts
        // as invalid.
        String username = (session != null) ? (String) session.getAttribute(Context.Param.WHO_USER) : null;
        logger.debug("Checking session data :  session=" + session + " username=" + username);
        if (username == null) {
            return false;
        }
        return true;
    }

    private boolean wantAnonymousSession(HttpServletRequest httpRequest) {
        boolean ok = false;
        String user = getUser(httpRequest);
        // Accepts a user name starting with "anonymous" together with the anonymous token. It then
        // replaces the name with "anonymous." plus a fresh UUID, so each anonymous session gets
        // its own user and collection.
        if (user != null && user.startsWith("anonymous")) {
            String token = httpRequest.getParameter("token");
            if ("ANONYMOUS_TOKEN_PLACEHOLDER".equals(token)) {
                user = "anonymous." + Misc.uuid();
                initSession(httpRequest, user);
                ok = true;
            }
        }

        return ok;
    }

    private void initSession(HttpServletRequest httpRequest, String user) {
        // getSession(true) reuses the current session or creates one. haveValidSession and the
        // store call in doFilter read the attributes set here.
        HttpSession session = httpRequest.getSession(true);
        session.setAttribute(Context.Param.WHO_USER, user);
        session.setAttribute(Context.Param.WHO_PROFILE, "org.blaboum.profile:" + user);

        // FIXME find a better way to map user to collections
        String collection = user.toLowerCase();

        // The collection is the lowercased user name, so user "Demo" maps to collection "demo". It
        // is stored under the context key and under the plain "collection" key that doFilter
        // reads.
        session.setAttribute(Context.Param.WHAT_COLLECTION, collection);
        session.setAttribute("collection", collection);
    }

    public void destroy() {

    }
}
