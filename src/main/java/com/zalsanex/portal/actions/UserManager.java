package com.zalsanex.portal.actions;

import com.zalsanex.portal.utils.WebAppTools;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.objectml.ns.Context;

/**
 * Lets a request through when its session already carries a user; otherwise it tries a login, then
 * a registration, and forwards to /login when both fail.
 */
public class UserManager extends ManagerFilter {

    static Logger logger = Logger.getLogger(UserManager.class);

    /**
     * The whole value must match: at least two characters before the '@' (the first may not be
     * '.'), and at least one after it. So "ab@c" passes but "a@b" fails.
     */
    static Pattern emailPattern = Pattern.compile("[A-Za-z0-9_\\-~#][A-Za-z0-9_\\.\\-~#]+\\@"
                                                  + "[A-Za-z0-9_\\.\\-~#]+");

    /** the passwords of the users registered here, by username */
    Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    /**
     * Registers a user from a POST request whose 'action' parameter is
     * 'register', provided the username is a valid e-mail address and the
     * password is long enough and confirmed, and the username is not
     * registered yet. Validation errors are stored as request attributes.
     *
     * @return true if the registration succeeded and the session now
     * carries the user.
     */
    protected  boolean registerUser(HttpServletRequest servletRequest,HttpServletResponse servletResponse)
        throws ServletException, IOException {
        // Error attributes set on the request are meant for the login page that the filter
        // forwards to on failure.
        boolean error = false;
        // Registration needs both a POST and action=register. Any other request fails here without
        // setting an error attribute.
        if(!"POST".equals(servletRequest.getMethod()) ||
           !"register".equals(servletRequest.getParameter("action"))) {
            error = true;
        } else {
            // The || short-circuits, so password checks and their error attributes are skipped
            // when the username is invalid.
            error = !isValidUsername(servletRequest, servletResponse) || !isValidPassword(servletRequest, servletResponse);
            if(!error) {
                String username = servletRequest.getParameter("username");
                // putIfAbsent claims the username atomically. When two registrations race for the
                // same name, only one succeeds, and a registered password is never overwritten.
                if(passwords.putIfAbsent(username, servletRequest.getParameter("password")) != null) {
                    servletRequest.setAttribute("error.username_taken", username);
                    error = true;
                } else {
                    // The session gets the user only after the claim succeeds. A taken username
                    // leaves the session unchanged.
                    initSession(username, servletRequest);
                }
            }
        }
        return !error;
    }
    
    /**
     * Stores the rejected value, which may be null, so the page can show what was entered.
     */
    private static boolean isValidUsername(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        boolean ok = true;
        String username = servletRequest.getParameter("username");
        if(username == null ||
           !emailPattern.matcher(username).matches()) {
            servletRequest.setAttribute("error.username_invalid", username);
            ok = false;
        }
        return ok;
    }

    /**
     * Requires a password of at least 6 characters that equals password_confirm. Both errors can
     * be set by one call, and a missing confirmation counts as a mismatch.
     */
    private static boolean isValidPassword(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        boolean ok = true;
        String password = servletRequest.getParameter("password");
        if(password == null || password.length()<6) {
            servletRequest.setAttribute("error.password_too_short", "");
            ok = false;
        }
        String password_confirm = servletRequest.getParameter("password_confirm");
        if(password != null && !password.equals(password_confirm)) {
            servletRequest.setAttribute("error.password_mismatch", "");
            ok = false;
        }
        return ok;
    }
    
    /**
     * Authenticates a user whose 'action' parameter has value 'login' with
     * the username and password it registered.
     */
    protected  boolean authenticateUser(HttpServletRequest servletRequest,HttpServletResponse servletResponse)
        throws ServletException, IOException {
        boolean error = false;
        // Unlike registration, login is accepted with any HTTP method.
        if("login".equals(servletRequest.getParameter("action"))) {
        	String username = servletRequest.getParameter("username");
        	String password = servletRequest.getParameter("password");
        	// For an unknown username the map lookup gives null, and equals(null) is false, so the
        	// login fails.
        	if(username != null && password != null && password.equals(passwords.get(username))) {
        		initSession(username, servletRequest);
        		return true;
        	}
        	error = true;
        } else {
            error = true;
        }
        return !error;
    }

    /**
     * The username is stored under both session keys. WHO_USER is what haveValidUser checks.
     */
    private void initSession(String username, HttpServletRequest servletRequest) {
        servletRequest.getSession().setAttribute(Context.Param.WHO_USER, username);
        servletRequest.getSession().setAttribute(Context.Param.WHAT_COLLECTION, username);        
    }


    public boolean haveValidUser(HttpServletRequest httpRequest,
				 HttpServletResponse httpResponse)
	throws ServletException, IOException {
	
        // getSession() creates a session when none exists, so this never sees a null session.
        Object username =  httpRequest.getSession().getAttribute(Context.Param.WHO_USER);
        return (username != null);
    }




    /**
     * Order matters: an existing session user comes first, then login, then registration. Only
     * when all three fail is the request forwarded to /login.
     */
    public void doFilter(ServletRequest sRequest, 
                         ServletResponse sResponse,
                         FilterChain chain) 
	throws IOException, ServletException {
	
	
        boolean authenticated = false;
        if (sRequest instanceof HttpServletRequest &&
            sResponse instanceof HttpServletResponse) {

            HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
            HttpServletResponse httpResponse = (HttpServletResponse) sResponse;

            // assume that the session had a user already logged in, or
            // we just authenticated a user.
            // either way, this might forward the current servletRequest
            // if the authentication failed, or might forward us to
            // where we wanted to go in the first place if we got redirected
            // here.

            String path = httpRequest.getContextPath()+"/" + httpRequest.getServletPath();
            // The path is built only for log messages.
            if(httpRequest.getPathInfo() != null)  {
            	path+= "/"+ httpRequest.getPathInfo();
            }
            
            String sessionId = httpRequest.getSession().getId();
            logger.debug("Checking if session ["+sessionId+"] is authenticated ("+ path + ")");
            authenticated = haveValidUser(httpRequest, httpResponse);
            if (authenticated) {
                logger.debug("Session is authenticated (" + path + ")");
                chain.doFilter(sRequest, sResponse);
            } else {

                authenticated = authenticateUser(httpRequest, httpResponse);
                if (authenticated) {
                	logger.info("Authentication information provided was valid. Session ["+ sessionId +"] is now authenticated. ("+path + ")");
                    HttpSession session = httpRequest.getSession();

                    // let's see if the session object has an original request
                    // if it does, we'll just redirect directly to it.
                    String redirect = (String)session.getAttribute("redirect");

                    if (redirect != null) {
                    	logger.info("Redirecting to original request");
			// The redirect ends this request; the chain is not continued.
			httpResponse.sendRedirect(redirect);
                    } else {
                    	logger.info("No original request provided, just continuing");
			chain.doFilter(sRequest, sResponse);
                    }
                } else {
                	
                	authenticated = registerUser(httpRequest, httpResponse);                	
                    if(authenticated) {
                    	logger.info("Registration information provided was valid. Session ["+ sessionId +"] is now authenticated.");
                    	// After a registration the chain continues directly, and any stored
                    	// redirect is ignored.
                    	chain.doFilter(sRequest, sResponse);
                    } else {
	                    // we didn't have a session attribute, and we didn't
	                    // authenticate, which means that there is no
	                    // associated user.
	                    // forward to login page with redirect.
	                    logger.info("Session ["+ sessionId +"] not authenticated and no valid authentication information provided. ("+ path + ")"+
	                    		"+ Forwarding to /login"
	                    		);
	
	                    HttpSession session = httpRequest.getSession();
	
	                    // Only the first path that needed a login is remembered; later failures do
	                    // not overwrite it.
	                    if (session.getAttribute("redirect") == null) {
	                        session.setAttribute("redirect", 
	                                             WebAppTools.extractRedirectPath(httpRequest));
	                    }
	                    RequestDispatcher dispatcher = sRequest
	                        .getRequestDispatcher("/login");
	                    dispatcher.forward( sRequest, sResponse );
                    }
                }
	


            }
        } else {
            // Non-HTTP requests are always sent to /login.
            RequestDispatcher dispatcher = sRequest
                .getRequestDispatcher("/login");
            dispatcher.forward( sRequest, sResponse );
        }
        
    }

    public void destroy() {
    }

}
