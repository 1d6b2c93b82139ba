/*
 * Redirects a logged-in user to an external location. The request's path info and the session user
 * go to the SSO helper, which builds the target URI. The helper is created once in init from the
 * inherited settings, so super.init must run before it. Requests without a session or a user get
 * no redirect.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.connect.SSOTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.objectml.ns.Context;

public class ExternalizedLocationManager extends ManagerServlet {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ExternalizedLocationManager.class);

    private SSOTools ssoTools;

    /**
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // A malformed URI in the settings surfaces as a URISyntaxException and stops the
            // servlet from initialising.
            ssoTools = new SSOTools(settings);
        } catch (URISyntaxException e) {
            throw new ServletException(e);
        }

    }

    public void destroy() {

    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException {
        // getSession(false) does not create a session for visitors who lack one. In that case the
        // method returns without writing to the response.
        HttpSession session = httpRequest.getSession(false);

        try {
            if (session == null) {
                return;
            }

            // The user name is the session attribute written at login. If it is absent, nothing is
            // sent.
            String user = (String) session.getAttribute(Context.Param.WHO_USER);
            if (user == null) {
                return;
            }

            String path = httpRequest.getPathInfo();

            URI redirect = ssoTools.makeRedirectRequest(path, user);
            // toASCIIString percent-encodes non-ASCII characters, so the redirect target stays
            // ASCII.
            httpResponse.sendRedirect(redirect.toASCIIString());

        } catch (IOException e) {
            throw new ServletException(e);
        } catch (URISyntaxException e) {
            throw new ServletException(e);
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException {
        // POST behaves exactly like GET.
        doGet(httpRequest, httpResponse);
    }
}
