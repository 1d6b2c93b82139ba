/*
 * Exposes Spring-configured Camel endpoints over HTTP. Each GET or POST looks up the endpoint bean
 * whose name is the request's action attribute, sends the request body and headers to it through
 * the shared producer template, and streams the reply back. doGet needs the servlet context
 * captured in init to reach the Spring web application context, so init must run first. Actions
 * with no matching bean get a 404 and never reach the producer.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.client.ServletTools;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.Endpoint;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CamelManager extends ManagerServlet {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(CamelManager.class);

    /**
     * Hides the field of the same name in ManagerServlet. init sets both to the same servlet
     * context, and doGet reads this one.
     */
    ServletContext context;

    /**
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first so the inherited settings and context are filled in from the same config.
        super.init(config);
        context = config.getServletContext();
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
        // Fetches the root web application context registered in this servlet context. A bean
        // named "producer" must be defined there, or getBean throws.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(context);
        ProducerTemplate producer = (ProducerTemplate) ctx.getBean("producer");

        // The action is read from a request attribute, not a parameter, so earlier processing of
        // the request must set it. The same value is used as the Spring bean name of the target
        // endpoint.
        String action = (String) httpRequest.getAttribute(Context.Param.WHAT_ACTION);

        Endpoint endpoint = null;
        try {
            endpoint = (Endpoint) ctx.getBean(action, Endpoint.class);
        } catch (NoSuchBeanDefinitionException e) {
        	// Action is not allowed and will not be performed
        	try {
        		logger.info("No such action " + action);
        		// For example, an action "foo" with no bean named "foo" ends here with a 404 and
        		// returns before any message is sent.
        		httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        	} catch(IOException e1) {
        		logger.error(e1);
        	}
            return;
        }

        try {
            // The request body is read as an XML stream and becomes the message body, while
            // request2Headers turns request data into the Camel header map.
            InputStream reqStream = WebAppTools.getXMLStream(httpRequest);

            Map<String, Object> headers = ServletTools.request2Headers(httpRequest);

            // Sends an in-out exchange and waits for the reply, asking Camel to convert the reply
            // body to an InputStream.
            InputStream respStream = (InputStream) producer.requestBodyAndHeaders(endpoint,
                    reqStream, headers, InputStream.class);

            // Copies the reply unchanged to the response output; no content type is set here.
            IOUtils.copy(respStream, httpResponse.getOutputStream());

        } catch (IOException e) {
        	logger.error(e);
            // I/O failures are logged, then rethrown wrapped so the container produces the error
            // response.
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
        // POST is served exactly like GET.
        doGet(httpRequest, httpResponse);
    }

    /**
     * @see javax.servlet.http.HttpServlet#doOptions(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doOptions(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException {

        try {
            // Lists the supported methods. sendError with SC_OK commits the response with status
            // 200.
            httpResponse.setHeader("Allow", "OPTIONS, TRACE, GET, POST");
            httpResponse.sendError(HttpServletResponse.SC_OK);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }
}
