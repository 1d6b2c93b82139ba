package com.zalsanex.portal.actions;

import com.zalsanex.client.StoreClient;
import com.zalsanex.client.StoreMessage;
import com.zalsanex.portal.utils.BrokerConnectionManager;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.store.StoreException;
import org.objectml.util.FileManager;
import org.objectml.xml.XMLObject;

/**
 * 
 * Object List Keeper
 * 
 * ensures that one or more object lists related to categories are cached in tha session and 
 * are kept up-to-date
 * 
 */
public class ObjectListKeeper extends ManagerFilter {

	private static final long serialVersionUID = 1L;

	private Logger logger = Logger.getLogger(ObjectListKeeper.class);
	
	/**
	 * Maps each list name, used as the session key for the list, to its category URI. It is filled
	 * once from the "categories" setting in init.
	 */
	HashMap<String, String> listNames;
	
	/**
	 * initialization
	 */
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		listNames = settings.getHashMapProperty("categories");
	}

	/**
	 * destruction
	 */
	public void destroy() {
	}	
	
	/**
	 * the object list refresh is triggered whenever the context-renderer is
	 * either 'view' or 'list'. in other cases the lists are not refreshed
	 * 
	 * if a list is missing or its category is marked dirty, a list request
	 * is sent to the object store for the category of that list
	 * 
	 * the object XML response is written to a temporary file which is stored
	 * jointly with the list name in the session 
	 * 
	 */
	@Override
	public void doFilter(ServletRequest sRequest, ServletResponse sResponse,
			FilterChain chain) throws IOException, ServletException {

		if (sRequest instanceof HttpServletRequest && sResponse instanceof HttpServletResponse) {
			HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
			
			// -------------------------------------------------------------------------------
			// check the renderer to see if pages should be updated
			// -------------------------------------------------------------------------------
			
			String renderer = (String) httpRequest
					.getAttribute(Context.Param.HOW_RENDERER);
			// Only the "view" and "list" renderers refresh lists. A missing renderer is skipped
			// too, and the chain below still runs in every case.
			if (renderer == null || (!"view".equals(renderer) && !"list".equals(renderer))) {
				logger.info("Skipping object-keeper (" + renderer + ")");
			} else {
				
				HttpSession userSession = httpRequest.getSession();
				
				// -------------------------------------------------------------------------------
				// process all lists
				// ------------------------------------------------------------------------------- 
				
				for(String curListName: listNames.keySet()) {
				
					String categoryURI = listNames.get(curListName);
				
					try {
						// -------------------------------------------------------------------------------
						// find temporary file name
						// -------------------------------------------------------------------------------
						File objectListFile = (File) userSession
								.getAttribute("cached-objects." + curListName + ".file");
						
						// The dirty flag is keyed by category URI, so all lists of one category
						// share it, and ObjectManager sets it after writes. A missing flag counts
						// as clean.
						Boolean isDirty = (Boolean) httpRequest.getSession()
								.getAttribute(categoryURI + "-dirty");
						
						// -------------------------------------------------------------------------------
						// is it clean?
						// -------------------------------------------------------------------------------
						if(objectListFile != null && objectListFile.canRead() && (isDirty==null || !isDirty)) {
							continue;
						}
						
						// -------------------------------------------------------------------------------
						// refresh list
						// -------------------------------------------------------------------------------
						logger.info("Loading objects in category '" + categoryURI
								+ "' into '" + curListName + "'");

						FileManager sessionFileManager = WebAppTools.getSessionFileManager(userSession);
						objectListFile = sessionFileManager.newTimeStampedTempFile(
								"cached-objects." + curListName, ".xml");
						userSession.setAttribute("cached-objects." + curListName + ".file", objectListFile);
						// dirty until the list is loaded into the new file
						httpRequest.getSession().setAttribute(categoryURI + "-dirty",new Boolean(true));
						
						// make an object list request
						StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
						StoreMessage contextualizedMessage = store.prepareObjectStoreMessage();
						contextualizedMessage.contextualizeMessage(httpRequest);
						// Only the first page of 100 objects is fetched for each list.
						contextualizedMessage.setPage(1);
						contextualizedMessage.setPageSize(100);
						
						PrintWriter responseWriter = new PrintWriter(objectListFile, "UTF-8");
						int state;
						try {
							state = store.doListObjects(categoryURI, contextualizedMessage, responseWriter);
						} finally {
							responseWriter.close();
							store.close();
						}
						
						// terminate
						userSession.setAttribute(curListName,new XMLObject(objectListFile));
						// A state above zero counts as a successful load. Zero or below keeps the
						// category dirty, so it is reloaded on the next render.
						if(state > 0) {
							httpRequest.getSession().setAttribute(categoryURI + "-dirty",new Boolean(false));
						} else {
							httpRequest.getSession().setAttribute(categoryURI + "-dirty",new Boolean(true));
						}	
						
					} catch (StoreException e) {
						// A failing list is logged and skipped. The other lists and the filter
						// chain still run.
						logger.error("Error in object-keeper, still trying to continue",e);
					}
				}
			}
		}
		
		chain.doFilter(sRequest, sResponse);
	}

}
