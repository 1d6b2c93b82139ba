/*
 * Servlet filter that renders a request with an XSL stylesheet stored in the web application at
 * the request's own path plus ".xsl". init keeps the filter settings and servlet context. doFilter
 * builds the request context as XML and resolves the stylesheet's real file path. If that file is
 * readable, it transforms the context into an HTML response instead of calling the chain;
 * otherwise it passes the request on.
 */
package com.zalsanex.portal.render;

import com.zalsanex.portal.utils.XMLTools;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;

import org.apache.log4j.Logger;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;

public class XSLRenderer implements Filter {

    private static final long serialVersionUID = 1L;

    static Logger logger = Logger.getLogger(XSLRenderer.class);
    
    Settings settings;
    ServletContext context;

    public void init(FilterConfig config) throws ServletException {
        settings = Settings.wrapFilterConfig(config);
        context = config.getServletContext();
    }

    public void doFilter(ServletRequest request, 
                         ServletResponse response,
                         FilterChain chain) throws IOException,
	    ServletException {

	if (request instanceof HttpServletRequest) {
	    HttpServletRequest httprequest = (HttpServletRequest) request;
	    HttpServletResponse httpresponse = (HttpServletResponse) response;
	    try {
		Source formData = XMLTools.context2xml(settings, httprequest);
                // Servlet path /pages with path info /home gives /pages/home.xsl; without path
                // info, /pages gives /pages.xsl.
                String path = httprequest.getPathInfo();
                if(path != null) {
                    path = httprequest.getServletPath() + path + ".xsl";
                    } else {
                        path = httprequest.getServletPath() + ".xsl";
                    }
                String realPath = context.getRealPath(path);
                logger.info("[XSLRenderer servletPath:] " + path );
		File realFile = new File( realPath );


                // The chain runs only when no readable stylesheet exists, so a matching stylesheet
                // fully replaces downstream handling.
                if ( realFile.canRead() ) {
		    response.setCharacterEncoding("utf-8");
		    response.setContentType("text/html");
		    XMLHelper.applyTemplates(realFile, formData,
		        httpresponse.getOutputStream(),null);
		} else {
		    chain.doFilter(request, response);
		}

	    } catch (XMLException e) {
		// Transform errors are logged and rethrown as ServletException for the container.
		logger.error("XMLEception when rendering", e);
		throw new ServletException(e);
	    }

	} else {
	    chain.doFilter(request, response);
	}

    }

    public void destroy() {
    }
}
