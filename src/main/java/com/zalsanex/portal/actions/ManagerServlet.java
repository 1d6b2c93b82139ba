/*
 * Base class for the portal's servlets. init runs the standard servlet setup, then wraps the
 * servlet configuration as settings and keeps the servlet context, both of which subclasses read
 * after calling super.init.
 */
package com.zalsanex.portal.actions;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.objectml.util.Settings;

public class ManagerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    Settings settings;

    ServletContext context;

    /**
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        settings = Settings.wrapServletConfig(config);
        context = config.getServletContext();

    }
}
