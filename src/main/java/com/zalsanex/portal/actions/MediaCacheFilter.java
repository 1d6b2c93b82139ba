/*
 * Keeps a local copy of store media inside the web application before the request goes further.
 * When the file is missing, empty or more than one minute old, the path is matched against the
 * resource mappers to build a store request, and the media is downloaded into that file. With
 * wait=no the download runs on a timer thread and the client is redirected to a loading image;
 * otherwise the download runs inline. Errors are only logged, and the request continues down the
 * chain in every case except an unmapped path or the redirect.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.client.ServletTools;
import com.zalsanex.client.StoreClient;
import com.zalsanex.portal.mappers.ComposedResourceMapper;
import com.zalsanex.portal.mappers.ImageResourceMapper;
import com.zalsanex.portal.mappers.Mapper;
import com.zalsanex.portal.utils.BrokerConnectionManager;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;

public class MediaCacheFilter extends ManagerFilter {

    private static Logger logger = Logger.getLogger(MediaCacheFilter.class);

    private static final long serialVersionUID = 2L;

    private String staticUrl;

    /**
     * @see Filter#init(FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);

        // Get static url
        staticUrl = settings.getProperty("com.109lab.portal.static.location", config
                .getServletContext().getContextPath());
    }

    /**
     * Mappers are tried in list order, and the first whose pattern matches the whole path wins, so
     * image paths are checked before composed ones.
     */
    static LinkedList<Mapper> mappers = new LinkedList<Mapper>() {
        {
            add(new ImageResourceMapper());
            add(new ComposedResourceMapper());
        }
    };

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            try {
                String fullPath = WebAppTools.extractDispatchPath(httpRequest);

                // getRealPath maps the dispatch path to a file inside the deployed application,
                // and that file serves as the cache entry.
                File path = new File(context.getRealPath(fullPath));

                logger.debug("Trying to load " + path.getAbsolutePath());

                // An empty file is deleted so it is treated as missing and fetched again.
                if (path.exists() && FileUtils.sizeOf(path) == 0) {
                    FileUtils.deleteQuietly(path);
                }

                // One minute in milliseconds (1 × 60 × 1000 = 60000). It serves both as the
                // refresh age and as the Expires offset.
                long expireDelay = 1 * 60 * 1000;

                boolean fetch = true;
                if (path.exists()) {
                    // Refetches only when the file is older than the delay. A file last written 90
                    // seconds ago gives 90000 > 60000 ms and is fetched, while one written 30
                    // seconds ago is kept.
                    fetch = path.lastModified() < System.currentTimeMillis() - expireDelay;
                }

                if (fetch) {
                    // Only load if expired
                    final StoreClient storeClient = BrokerConnectionManager.getStoreClient(context,
                            settings);
                    final Message resourceRequest = storeClient.createTextMessage();
                    // Copies request context into the store message before a mapper adds the
                    // resource-specific fields.
                    ServletTools.contextualizeMessage(resourceRequest, httpRequest);

                    String pathInfo = httpRequest.getPathInfo();
                    // Matching uses servlet path plus path info. For example, "/media" and
                    // "/x.png" give "/media/x.png".
                    pathInfo = httpRequest.getServletPath() + (pathInfo == null ? "" : pathInfo);

                    boolean mapped = false;
                    Iterator<Mapper> it = mappers.iterator();
                    while (!mapped && it.hasNext()) {
                        Mapper mapper = it.next();
                        Pattern pat = mapper.getPattern();
                        Matcher matcher = pat.matcher(pathInfo);
                        if (matcher.matches()) {
                            mapped = true;
                            mapper.completeRequest(matcher, resourceRequest);
                        }
                    }

                    // When no mapper matched, the client is closed because no download will use
                    // it, and a 404 ends the request without reaching the chain.
                    if (!mapped) {
                        logger.warn("Resource path " + pathInfo + " did not match any pattern");
                        storeClient.close();
                        httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }


                    String wait = httpRequest.getParameter("wait");

                    if ("no".equals(wait)) { // We dont want to wait the download

                        final HttpSession session = httpRequest.getSession();
                        // The attribute key includes the dispatch path, so each session runs at
                        // most one background download per file at a time.
                        final String stateAttr = "resource.state." + fullPath;

                        // Locking on the session object makes checking and setting the state
                        // attribute atomic for requests that share that object.
                        synchronized (session) {

                            if (session.getAttribute(stateAttr) == null) {
                                final Timer timer = new Timer();
                                session.setAttribute(stateAttr, timer);

                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs on the timer thread after 100 ms. The finally
                                            // block closes the client, clears the state attribute
                                            // so a later request can fetch again, and cancels the
                                            // timer.
                                            storeClient.doLoadMedia(resourceRequest, path);
                                        } catch (StoreException e) {
                                            logger.error(e);
                                            return;
                                        } finally {
                                            storeClient.close();
                                            session.removeAttribute(stateAttr);
                                            timer.cancel();
                                        }

                                    }
                                };
                                timer.schedule(task, 100L);
                            }
                        }

                        // The client receives the loading image instead of the file, and a later
                        // request finds the file once the download has written it.
                        httpResponse.sendRedirect(staticUrl + "/109/media/ajax-loader.gif");
                        return;
                    } else {
                        try {
                            // Without wait=no, the download runs on the request thread, and the
                            // client is closed even if the download fails.
                            storeClient.doLoadMedia(resourceRequest, path);
                        } finally {
                            storeClient.close();
                        }
                    }
                }
                long time = expireDelay + System.currentTimeMillis();
                // Marks the response cacheable for the same one minute used as the refresh age.
                httpResponse.setHeader("Expires", Misc.formatDateRFC822(new Date(time)));

            } catch (Exception e) {
                // Any failure, including a store error during an inline download, is only logged,
                // and the request still continues down the chain.
                logger.error(e);
            }
        }
        // Hands the request to the rest of the chain, which sees the file at the path the download
        // writes to.
        chain.doFilter(request, response);

    }

    public void destroy() {
    }

}
