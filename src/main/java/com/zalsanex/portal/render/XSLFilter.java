/*
 * Servlet filter that puts XSL transforms on both sides of a request, chosen by the renderer and
 * section that earlier code stored as request attributes. If an input stylesheet exists, it turns
 * the request context XML into a temporary ObjectML file, which the wrapped request hands
 * downstream. Unless the renderer is "raw", the downstream output is captured in another temporary
 * file. That file is merged with the request context and rendered to the client by an output
 * stylesheet. All temporary files come from the session's file manager, and debug logging adds a
 * dump file for each stage. init must run first because it sets the settings that doFilter reads.
 */
package com.zalsanex.portal.render;

import com.zalsanex.portal.utils.WebAppTools;
import com.zalsanex.portal.utils.WrappedHttpRequest;
import com.zalsanex.portal.utils.WrappedHttpResponse;
import com.zalsanex.portal.utils.XMLTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.util.FileManager;
import org.objectml.util.Misc;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;

public class XSLFilter implements Filter {
	
    private static final long serialVersionUID = 1L;

    static Logger logger = Logger.getLogger(XSLFilter.class);
    
    /**
     * Set only in init from the filter config; it supplies the stylesheet base directory and is
     * passed to every context-to-XML conversion.
     */
    private Settings settings;

    public XSLFilter(){
    };

    public void init(FilterConfig config) throws ServletException {
        settings = Settings.wrapFilterConfig(config);
    }

    public void doFilter(ServletRequest sRequest, ServletResponse sResponse,
            FilterChain chain) throws ServletException, IOException {
        
        if(sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) sRequest;
            HttpServletResponse response = (HttpServletResponse) sResponse;
            
            // getSession() creates a session if none exists, so each request gets a session-scoped
            // file manager for its stage files.
            FileManager tempFileManager = WebAppTools.getSessionFileManager(request.getSession());
            // Renderer, object id and section are request attributes, not parameters, so an
            // earlier filter or servlet must have set them.
            String renderer = (String) request.getAttribute(Context.Param.HOW_RENDERER);
            
            String objectId = (String) request
            	.getAttribute(Context.Param.WHAT_OBJECT);
            
            String objectType = (String) request.getAttribute(Context.Param.WHERE_SECTION);
            
            File basedir =  settings
            .getFileProperty("com.109lab.portal.render.dir");
            
            // Stays the original request unless an input stylesheet is applied below.
            ServletRequest chainRequest = request;

            /**
             * If an input stylesheet exists for this renderer, the request
             * context is transformed with it and passed on as ObjectML.
             */
			try {
				// With section "book" and renderer "html" this is basedir/book/html.in.xsl; with
				// no section it is basedir/html.in.xsl.
				File stripXSL = (objectType == null) ? FileManager.buildPath(
						basedir, new String[] { renderer + ".in.xsl" })
						: FileManager.buildPath(basedir, new String[] {
								objectType, renderer + ".in.xsl" });

	            // A missing or unreadable input stylesheet leaves the request unchanged.
	            if (stripXSL.exists() && stripXSL.canRead()) {

	                // Stylesheet parameters: store-id is the object id, and timestamp and
	                // date-time are the current time as formatted by Misc.
	                HashMap<String, Object> params = new HashMap<String,Object>();
	                params.put("store-id", objectId);
	                params.put("timestamp", Misc
	                    .formatTimestamp(new Date()));
	                params.put("date-time", Misc
	                    .formatDate(new Date()));
	                Source storeContext = XMLTools.context2xml(settings, request);
	                // In debug mode the context is written to a file and the transform then reads
	                // from that file, so the logged dump is exactly what was transformed.
	                if(logger.isDebugEnabled()) {
            	        File clientHTMLRequest = tempFileManager.newTimeStampedTempFile(objectType+"."
            	                		+ renderer + ".client.in.", ".xml");
            	        XMLHelper.serialize(storeContext, clientHTMLRequest);
            	        logger.debug("[HTTP-Request] client.in (Raw HTML):" +clientHTMLRequest);
	                    storeContext = XMLObject.map2Source(XMLObject.wrapObject(clientHTMLRequest));
	                }
	                
	                
	                
                    // The file name prefix joins section and renderer, e.g.
                    // "book.html.server.in."; when the section is null, string concatenation makes
                    // it start with "null.".
                    File objectXMLFile = tempFileManager.newTimeStampedTempFile(objectType+"."
                	                + renderer + ".server.in.", ".xml");
		
	                XMLHelper.transform2File(stripXSL, storeContext,
		                    objectXMLFile, params);
                    if (logger.isDebugEnabled()) {
        	            logger.debug(" [HTTP-Request] server.in (ObjectML):" +objectXMLFile);
	                }
                    // Downstream code now receives the transformed ObjectML file in place of the
                    // raw request body.
                    chainRequest = new WrappedHttpRequest(request, objectXMLFile);
	            }
			} catch (XMLException e) {
				logger.error(e);
				throw new ServletException(e);
			}
            


            boolean noRendering = "raw".equals(renderer);
            // The encoding is set before the chain runs so that downstream output is written as
            // UTF-8.
            response.setCharacterEncoding("utf-8");
            
            if (noRendering) {
            	chain.doFilter(chainRequest, response);
            } else {
            	// the raw response is captured in a temporary file
            	// and rendered afterwards with the output stylesheet.
            	
    	        File unformattedResponse = tempFileManager.newTimeStampedTempFile(objectType+"."
    	                		+ renderer + ".server.oraw.", ".xml");
                // Downstream output goes into this temporary file instead of the client, so it can
                // be transformed afterwards.
                WrappedHttpResponse wResponse = 
	    			new WrappedHttpResponse(response,unformattedResponse);
                wResponse.setCharacterEncoding("utf-8");
                
                
                chain.doFilter(chainRequest, wResponse);
                // If downstream code already committed the response, for example by redirecting,
                // nothing more may be written, so rendering stops.
                if(wResponse.isCommitted()) {
                    return;
                }
                
                logger.info("Rendering : "+ request.getServletPath() + "/" + request.getPathInfo() + " with renderer " + renderer);
                logger.debug("[HTTP-Response] server.oraw (ObjectML):" + unformattedResponse);


	            // Lookup order is section/renderer.out.xsl (renderer.out.xsl when there is no
	            // section), then section/renderer.xsl.
	            File xslFile = (objectType == null) ? FileManager.buildPath(
							basedir, new String[] { renderer + ".out.xsl" })
							: FileManager.buildPath(basedir, new String[] {
							objectType, renderer + ".out.xsl" });
                if(!xslFile.exists()) {
                    xslFile = FileManager.buildPath(basedir, new String[] {
		    						objectType, renderer + ".xsl" });
                }

            	// When neither stylesheet exists, the client gets 404 naming the renderer, and the
            	// captured output is dropped.
            	if (!xslFile.exists()) {
					logger.warn("Renderer not found " + renderer);
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
							"Renderer '" + renderer + "' not found");
				} else {

					try {
						
						// This context also carries the captured downstream output, so the output
						// stylesheet sees both request and response data.
						Source formData = XMLTools.context2xml(settings,
								request,unformattedResponse);
						if(logger.isDebugEnabled()) {
		    	            File outDump = tempFileManager.newTimeStampedTempFile(objectType+"."
			    	                + renderer + ".server.out.", ".xml");
		        	        logger.debug("[HTTP-Response] server.out (HTTP+ObjectML):" +outDump);
							XMLHelper.serialize(formData,outDump);
							formData = XMLObject.map2Source(XMLObject.wrapObject(outDump));
    	        	    }
	                    
		                // Raw XML is returned only when debug logging is on and XML_DEBUG=1;
		                // otherwise the parameter is ignored.
		                boolean sendRaw = logger.isDebugEnabled()
			            	&& "1".equals(request.getParameter("XML_DEBUG"));
		            	if (sendRaw) {
			                response.setCharacterEncoding("utf-8");
			                response.setContentType("text/xml");
			                OutputStreamWriter rawWriter = new OutputStreamWriter(response
			                    .getOutputStream(), "UTF-8");
			                XMLHelper.serialize(formData, rawWriter);
			                // Flushing pushes the writer's buffered characters to the response
			                // stream.
			                rawWriter.flush();
                    }else {
						
                    	String contentType = "text/html";

						// the pageflip renderer produces XML
                    	if (renderer.equals("pageflip")) {
                    		contentType = "text/xml";
                    	}
						response.setCharacterEncoding("utf-8");
						response.setContentType(contentType);
                        // In debug mode the rendered page is written to a file first, so
                        // Content-Length can be set from its size before copying; otherwise it
                        // streams with no length set.
                        if(logger.isDebugEnabled()) {
		    	            File outHtmlDump = tempFileManager.newTimeStampedTempFile(objectType+"."
			    	                + renderer + ".server.html.", ".html");
							logger.debug("[HTTP-Response] server.html (HTML) :" +outHtmlDump);
			                try (FileOutputStream htmlOutput = new FileOutputStream(outHtmlDump)) {
			                    XMLHelper.applyTemplates(xslFile, formData, htmlOutput,null);
			                }
			                response.setContentLength((int)outHtmlDump.length());
			                try (FileInputStream htmlInput = new FileInputStream(outHtmlDump)) {
			                    IOUtils.copy(htmlInput, response.getOutputStream());
			                }
    	                } else {
			                XMLHelper.applyTemplates(xslFile, formData, response
			                    .getOutputStream(),null);
                        }
		            }
					} catch (XMLException e) {
						logger
							.error(e);
						// XSL and XML errors are logged and rethrown as ServletException.
						throw new ServletException(e);
					}
				}
            }

        } else {
            // Non-HTTP requests pass through without any transformation.
            chain.doFilter(sRequest, sResponse);
        }
    }

    public void destroy() {

    }
}
