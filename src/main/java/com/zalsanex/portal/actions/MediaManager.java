package com.zalsanex.portal.actions;

import com.zalsanex.client.StoreClient;
import com.zalsanex.client.StoreMessage;
import com.zalsanex.portal.utils.BrokerConnectionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;

/**
 * Allow to upload a file to the store. The file is handled as follow :
 * <p>
 * The file is uploaded to a temporary file. Then we check if the user specified the category it
 * belong to. If the category is present, a resource and an object will be created. In the other
 * case only a new resource is created. Finally the uploaded file informations are returned to the
 * client as JSON.
 * </p>
 * <p>
 * Since files can be huge, this is done in a stream approach.
 * </p>
 */
public class MediaManager extends ManagerServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(MediaManager.class);

    File xslFile;

    /**
     * Locates the upload stylesheet, either below the configured basedir or inside the web
     * application.
     * 
     * @see ManagerServlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // The servlet's own init parameter takes precedence over the context parameter.
        String basedir = config.getInitParameter("basedir");
        if (basedir == null) {
            basedir = config.getServletContext().getInitParameter("basedir");
        }

        if (basedir != null) {
            // Resolved against basedir when one is set, otherwise through getRealPath inside the
            // web application.
            xslFile = new File(new File(basedir), "109/upload.xsl");
        } else {
            xslFile = new File(config.getServletContext().getRealPath("109/upload.xsl"));
        }
        logger.info("[" + getServletName() + "] stylesheet: " + xslFile.getAbsolutePath());
    }

    /**
     * Allows to post media. We manage multi part data (as send by the apache commons upload tools
     * and single blobs, as send by simple file api
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException {

        PrintWriter writer;
        try {
            // The writer is taken first. If it cannot be obtained, the upload is not read and
            // nothing is sent.
            writer = httpResponse.getWriter();
        } catch (IOException e) {
            logger.error(e);
            return;
        }

        InputStream is = null;
        File uploadFile = null;

        /**
         * Handle multi part request if present
         */
        HashMap<String, Object> parts = new HashMap<String, Object>();

        // Text parts (no content type, or text/plain) become string fields, and any other part
        // becomes a stream.
        if (ServletFileUpload.isMultipartContent(httpRequest)) {
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                List<DiskFileItem> items = upload.parseRequest(httpRequest);
                for (final DiskFileItem item : items) {
                    String contentType = item.getContentType();
                    if (contentType == null || contentType.startsWith("text/plain")) {
                        parts.put(item.getFieldName(), item.getString());
                    } else {
                        is = item.getInputStream();
                        parts.put(item.getFieldName(), is);
                    }
                }
            } catch (FileUploadException e1) {
                logger.error(e1);
                throw new ServletException(e1);
            } catch (IOException e) {
                logger.error(e);
                throw new ServletException(e);
            }
        }

        /**
         * We have to copy data to a temporary file anyway so we do only one copy.
         */
        try {
            // A request that is not multipart is treated as one raw body.
            if (is == null) { // not a multi part request
                is = httpRequest.getInputStream();
            }

            // Every upload is first copied to a temp file named upload-*.tmp in the default temp
            // directory.
            uploadFile = File.createTempFile("upload-", ".tmp");
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(uploadFile))) {
                IOUtils.copy(is, os);
                os.flush();
            }

        } catch (IOException e2) {
            logger.error(e2);
            throw new ServletException(e2);
        }

        // The file name comes from the X-File-Name header, then the request parameter "filename",
        // then the multipart field "filename".
        String filename = httpRequest.getHeader("X-File-Name");

        // Category and store id come from request parameters first, then from multipart fields of
        // the same name.
        String objectCategory = httpRequest.getParameter("oml-category");
        String objectStoreId = httpRequest.getParameter("oml-store-id");

        if (filename == null) {
            // Read from request parameter
            filename = httpRequest.getParameter("filename");
        }
        if (filename == null) { // Read from multi part data
            filename = (String) parts.get("filename");
        }

        if (objectCategory == null) {
            // Read from multi part data
            objectCategory = (String) parts.get("oml-category");
        }
        if (objectStoreId == null) {
            // Read from multi part data
            objectStoreId = (String) parts.get("oml-store-id");
        }

        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, Object> responseData = new HashMap<String, Object>();

        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.setContentType("text/x-json");

        try {
            // Create a new resource on the store
            String resourceId = Misc.uuid();

            responseData.put("resource", resourceId);

            logger.info("Uploading " + filename + " as resource " + resourceId);

            // The category and store id are passed on as request attributes. A store id is
            // generated only when none was given, and only then returned as "object".
            if (objectCategory != null) {

                httpRequest.setAttribute("oml-category", objectCategory);

                if (objectStoreId == null) {
                    objectStoreId = Misc.uuid();
                    httpRequest.setAttribute("oml-store-id", objectStoreId);
                    responseData.put("object", objectStoreId);
                }

            }

            StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
            try {
                // The message is built from the request and the temp file, then given the request
                // context before saving.
                StoreMessage message = store.prepareMediaUploadMessage(httpRequest, filename,
                        uploadFile);
                message.contextualizeMessage(httpRequest);
                store.doSaveMedia(resourceId, message);
            } finally {
                store.close();
            }

            // Success is reported only after doSaveMedia returns. The JSON holds resource, an
            // optional object, and success true.
            responseData.put("success", Boolean.TRUE);
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            mapper.writeValue(writer, responseData);

        } catch (FileNotFoundException e1) {
            logger.error(e1);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.print("{ \"success\": false, \"reason\": \"FileNotFound\"}");
            return;
        } catch (IOException e) {
            logger.error(e);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.print("{ \"success\": false, \"reason\": \"IOException\"}");
            return;
        } catch (StoreException e) {
            logger.error(e);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.print("{ \"success\": false, \"reason\": \"StoreException\"}");
            return;
        } finally {
            // The writer is flushed and closed on every outcome, errors included.
            logger.info("Uploaded finished : " + filename);
            // cleanup ...
            writer.flush();
            writer.close();
        }
    }
}
