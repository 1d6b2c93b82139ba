/*
 * Handles every GET and POST for objects by choosing one store operation from request attributes
 * that are set before this servlet runs. The branches are tested in order and the first match
 * wins. Each branch gets a StoreClient from BrokerConnectionManager, builds a message from the
 * request, streams the store's answer into the response, and closes the client in a finally block.
 * The "new" branch stores the query parameters in the session under "context.<id>", and the write
 * branch removes them later. The write branch also sets "<category>-dirty" flags, which
 * ObjectListKeeper reads to decide which cached lists to reload.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.client.StoreClient;
import com.zalsanex.client.StoreMessage;
import com.zalsanex.portal.utils.BrokerConnectionManager;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.objectml.common.OMLTools;
import org.objectml.ns.Context;
import org.objectml.ns.NamespaceHelper;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Object Manager
 * 
 * manages all objects 
 * 
 */
public class ObjectManager extends ManagerServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * initialize
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * destroy
	 */
	public void destroy() {
	}

	static Logger logger = Logger.getLogger(ObjectManager.class);
	
	/**
	 * Get Request
	 * 
	 * content is only transferred to the store if the request data length is non-zero
	 * 
	 */
	@Override
	public void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws ServletException {
		logger.debug("[GET] " + WebAppTools.extractRedirectPath(httpRequest));
		try {
			// All four values are read from request attributes, not parameters. Every path calls
			// contains on action, so action must be set; objectId may be null, and a null objectId
			// selects the listing branch for view actions.
			String pathAction = (String) httpRequest.getAttribute(Context.Param.WHERE_PATH_ACTION);
			String action = (String) httpRequest.getAttribute(Context.Param.WHAT_ACTION);
			String objectId = (String) httpRequest.getAttribute(Context.Param.WHAT_OBJECT);
			String category = (String) httpRequest.getAttribute(Context.Param.WHAT_CATEGORY);
			
			// list the objects
			if(objectId == null && action.contains("view")) {
				// A view action with no object id lists the category. The request's content is
				// passed on as search content, and the list is written straight to the response
				// writer. An action of "preview" also contains "view", so a preview with no id
				// ends up here.
				StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
				try {
					StoreMessage contextualizedMessage = store.prepareObjectSearchMessage();
					contextualizedMessage.contextualizeMessage(httpRequest);
					contextualizedMessage.transferContent(httpRequest);
					store.doListObjects(category, contextualizedMessage,
								httpResponse.getWriter());
				} finally {
					store.close();
				}
			}
			else
			// do actions which need a redirect to the renderer
			if(action.contains("new")) {
				// A new object gets a fresh id before anything is stored, and the client is sent
				// to the relative path "<id>/edit". For example, with r=html the Location becomes
				// "<uuid>/edit?r=html".
				String objStoreId = Misc.uuid();
				String redirectURL = objStoreId + "/edit";
				String renderer = httpRequest.getParameter("r");
				if(renderer != null) {
					redirectURL += "?r=" + renderer;
				}
				// initialize the object context from the query parameters
				httpRequest.getSession().setAttribute("context." + objStoreId,
						httpRequest.getParameterMap());
				
				// The 302 status is sent through sendError together with the Location header.
				// Closing the output stream then ends the response.
				httpResponse.setHeader("Location", redirectURL);
				httpResponse.sendError(HttpServletResponse.SC_FOUND);
				httpResponse.getOutputStream().close();
			}
			else
			// service the trigger request
			if("trigger".equals(pathAction)) {
				// A trigger request sends only the contextualized message, with no body content,
				// and the store's answer goes straight to the client.
				StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
				try {
					StoreMessage contextualizedMessage = store.prepareObjectStoreMessage();
					contextualizedMessage.contextualizeMessage(httpRequest);
				
					// Only the exact value "yes" turns on synchronous sending; "true" or "YES"
					// leave it off.
					boolean sync = "yes".equals(httpRequest.getParameter("sync"));
				
					store.doSendObject(category, contextualizedMessage,
							httpResponse.getWriter(), sync);
				} finally {
					store.close();
				}
			}
			else
			// service the write requests		
			if(action.contains("save") || action.contains("update") 
					|| action.contains("delete") 
					|| action.contains("story.publish")
					|| action.contains("story.unpublish")
					|| action.contains("story.viewers.notify")
					|| action.contains("story.book.generate")
					|| action.contains("story.selection.create")
					|| action.contains("story.view")
					|| action.contains("printout.template.autoselect")
					|| action.contains("printout.template.select")
					|| action.contains("user.invite")
				) {
				try {
					// The content length is read before the stream is consumed. A length of 0, or
					// -1 when it is unknown, counts as no content, so the body is then neither
					// sent to the store nor scanned for dirty categories.
					final boolean haveContent = httpRequest.getContentLength() > 0;					
					
					final InputStream is = httpRequest.getInputStream();
					final XMLObject xmlObject = is != null ? new XMLObject(is) : null;
				
					StoreClient store = BrokerConnectionManager.getStoreClient(
							context, settings);
					try {
						StoreMessage contextualizedMessage = store.prepareObjectStoreMessage();
						contextualizedMessage.contextualizeMessage(httpRequest);
					
						// transfer updates
						if(haveContent) {
							// The parsed body is serialized back to a string, and that string is
							// what the store receives as the update.
							String updatesString = xmlObject.getString();
							contextualizedMessage.transferContent(updatesString);
						}
				
						boolean sync = "yes".equals(httpRequest.getParameter("sync"));
						// The store's reply is written to the client before any session flags
						// change. Session flags are only touched after this call returns normally.
						store.doSendObject(category, contextualizedMessage,
								httpResponse.getWriter(), sync);
					} finally {
						store.close();
					}
					
					// set store flags
					if(haveContent) {
						// Each updated object marks its category as dirty. For example, an object
						// in category C sets the session attribute "C-dirty" to true, and
						// ObjectListKeeper then reloads the lists bound to C on the next view or
						// list render.
						Document updatesDoc = xmlObject.getDocument();
						if(updatesDoc != null) {
							// The path only matches objects directly under a root object-list
							// element. A body with any other shape marks nothing and removes no
							// context.
							NodeList nl = XMLHelper.xpathLookupNodes(new NamespaceHelper(), updatesDoc, "/oml:object-list/oml:object");
							for(int i=0;i < nl.getLength();i++) {
								Element reference = (Element) nl.item(i);
								// An object whose category cannot be found gets no dirty flag, but
								// its saved "context.<store-id>" entry from the new branch is
								// still removed.
								URI dirtyCategory = OMLTools.determineCategoryURI(reference);
								if(dirtyCategory != null) {
									String dirtyCategoryString = dirtyCategory.toString();
									// mark the category dirty to force a list refresh
									httpRequest.getSession().setAttribute(dirtyCategoryString+"-dirty", new Boolean(true));
								}
								// drop the stored context of the object
								httpRequest.getSession().removeAttribute("context." + reference.getAttributeNS("http://objectml.org/ns/200905/ObjectML", "store-id"));
							}				
						}
					}
					
				} catch (XMLException e) {
					// A parse or XPath failure answers 500. An XPath failure happens after the
					// store call, so the write has already been sent by then.
					logger.error("XMLException in ObjectManager",e);
					httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (XPathExpressionException e) {
					logger.error("XPathExpressionExcetpion in ObjectManager",e);
					httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			else
			// edit and view request
			if((objectId != null && action.contains("edit")) || (action.contains("view") && !action.contains("preview"))) {
				// set the context id
				httpRequest.setAttribute("contextId", "context."+objectId);
				// contextId names the session entry that the new branch created from the query
				// parameters. A view that reaches this point always has an object id, because
				// views without an id are taken by the first branch.
				httpRequest.setAttribute("content.objectStoreId", objectId);
				
				StoreClient store = BrokerConnectionManager.getStoreClient(
						context, settings);
				try {
					StoreMessage contextualizedMessage = store.prepareObjectStoreMessage();
					contextualizedMessage.contextualizeMessage(httpRequest);
					// The object is loaded by id within its category, and its XML is written to
					// the response writer.
					store.doLoadObject(objectId, category,
							contextualizedMessage,
							httpResponse.getWriter());
				} finally {
					store.close();
				}
			}
			else
			// preview
			if(objectId != null && action.contains("preview")) {
				StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
				try {
					StoreMessage contextualizedMessage = store.prepareObjectSearchMessage();
					contextualizedMessage.contextualizeMessage(httpRequest);
					contextualizedMessage.transferContent(httpRequest);
					// The content type is set before any bytes are streamed. The binary output
					// stream is used here, not the writer.
					httpResponse.setContentType("application/pdf");
					store.doLoadObjectPreview(objectId, category, contextualizedMessage,
								httpResponse.getOutputStream());
				} finally {
					store.close();
				}
			}
			else
			{
				// Any action that matched no branch above becomes a general search, and the
				// request's content is the search input.
				StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
				try {
					StoreMessage contextualizedMessage = store.prepareObjectSearchMessage();
					contextualizedMessage.contextualizeMessage(httpRequest);
					contextualizedMessage.transferContent(httpRequest);
					store.doObjectSearch(contextualizedMessage, httpResponse.getWriter());
				} finally {
					store.close();
				}
			}
		} catch (IOException e) {
			// An I/O failure is only logged, and no error status is sent.
			logger.error(e);
		} catch (StoreException e) {
			logger.error("StoreException in ObjectManager",e);
			try {
				// A store failure answers 500. If sending that error fails as well, the second
				// failure is only logged.
				httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IOException e1) {
				logger.error(e1);
			}
		}
	}
	
	/**
	 * Post Request
	 * Currently no restrictions in place
	 * 
	 */
	@Override
	public void doPost(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException {		
		// POST goes through exactly the same dispatch as GET.
		doGet(httpRequest, httpResponse);
	}
	
	/**
	 * Options Request
	 * Answers with the allowed methods
	 * 
	 */
	@Override
	public void doOptions(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException {
		try {
			// The Allow header lists the accepted methods, and sendError is given status 200.
			httpResponse.setHeader("Allow", "OPTIONS, TRACE, GET, POST");
			httpResponse.sendError(HttpServletResponse.SC_OK);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

}
