/*
 * Serializes the state of an HTTP request into a single XML document in the xhttp namespace and
 * returns it as a SAX Source for further processing. context2xml builds the document in memory
 * with a repairing StAX writer. The root element's attributes carry the context and location URIs,
 * followed by child elements for headers, request attributes, session attributes, parameters,
 * parameters saved in the session under a contextId, and finally the body. The body is taken from
 * an explicit file, from multipart parts, or from a text/xml or text/html request body.
 * generateData and generateDataHTML splice parsed content into the open element through a
 * transformer, and getContent caches the raw body in a temp file so it can be read more than once.
 */
package com.zalsanex.portal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.objectml.util.Settings;
import org.objectml.xml.SAXFilteredContentHandler;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;
import org.xml.sax.InputSource;

public class XMLTools {
	/**
	 * Namespace URI of every element that context2xml writes; the writer binds it to the prefix
	 * http.
	 */
	private static String XHTTP_NS="http://objectml.org/ns/xhttp";
	
	/**
	 * Get the XML representation of the HttpServlet Request object
	 * 
	 * <p>feltetelezi hogy, egy vagy tobb parametert kap a webapp kornyezet:
	 * <ul>
	 * <li>es nem kap mast mint az <em>__action</em></li>
	 * <li>text/xml content/type. eseten parszolja</li>
	 * <li>multi/part eseten 1 xml es <em>inputek</em></li>
	 * </ul>
	 * aztan visszaadja a HTTP objektum kornyezettenek xml modelljet.
	 * 
	 * <pre>
	 * &lt;http:context context-path=&quot;/portal&quot;
	 * 	static-location=&quot;/portal/static&quot;
	 * 	event-location=&quot;/portal/events&quot;
	 * 	resource-location=&quot;/portal/resource&quot;&gt;
	 * 	&lt;http:header name=&quot;Content-Length&quot; value=&quot;0&quot;/&gt;
	 * 	&lt;http:header name=&quot;Content-Type&quot; value=&quot;text/html&quot;/&gt;
	 * 	&lt;http:session name=&quot;target&quot;&gt;bookShelf&lt;/http:session&gt;
	 * 	&lt;http:attribute name=&quot;__userData&quot;&gt;....&lt;/http:attribute&gt;
	 * 	&lt;http:input name=&quot;__action&quot; value=&quot;edit&quot;/&gt;
	 * 	&lt;http:content&gt;...&lt;/http:content&gt;
	 * &lt;/http:context&gt;
	 * 
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @throws XMLException 
	 */
	public static Source context2xml(Settings settings, HttpServletRequest request, File content) 
		throws XMLException {		
		try {
			StringWriter sw=new StringWriter();
			XMLOutputFactory output=XMLOutputFactory.newInstance();
			// With namespace repairing on, the writer declares namespaces by itself wherever an
			// element or attribute needs one.
			output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, new Boolean(true));
			XMLStreamWriter writer;
		
				writer = output.createXMLStreamWriter(sw);
			
			writer.writeStartDocument();
	
			// setPrefix must come before the root start tag so that the root is written as
			// http:context. writeNamespace then declares the binding on the root, and child
			// elements reuse it.
			writer.setPrefix("http", XHTTP_NS);
			writer.writeStartElement(XHTTP_NS, "context");
			writer.writeNamespace("http", XHTTP_NS);
			
			// mindenekelott a kornyezeti URI-ket helyezzuk a gyokerelembe
			String contextPath = request.getContextPath();
			writer.writeAttribute("context-path", contextPath);
			String servletPath = request.getServletPath();
			writer.writeAttribute("servlet-path", servletPath);
			// Each location falls back to a path under the context path when the setting is
			// absent. For example, context path /portal gives static-location /portal and
			// resource-location /portal/resource.
			String staticUrl = settings.getProperty("com.109lab.portal.static.location", contextPath);
			String resourceUrl = settings.getProperty("com.109lab.portal.resource.location",
					contextPath + "/resource");
			String eventUrl = settings.getProperty("com.109lab.portal.event.location", contextPath
					+ "/events");
			String privateUrl = settings.getProperty("com.109lab.portal.private.location", contextPath
					+ "/private");
			String protectedUrl = settings.getProperty("com.109lab.portal.protected.location", contextPath
					+ "/protected");
			String publicUrl = settings.getProperty("com.109lab.portal.public.location", contextPath + "/public");

			writer.writeAttribute("static-location", staticUrl);
			writer.writeAttribute("resource-location", resourceUrl);
			writer.writeAttribute("event-location", eventUrl);
			writer.writeAttribute("private-location", privateUrl);
			writer.writeAttribute("protected-location", protectedUrl);
			writer.writeAttribute("public-location", publicUrl);
	
			String pathInfo = request.getPathInfo();
			// path-info is written only when the request has one, so consumers must treat the
			// attribute as optional.
			if (pathInfo != null) {
				writer.writeAttribute("path-info", pathInfo);
			}
	
			// majd a kapott HTTP header mezoket
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				// getHeader returns only the first value of a repeated header, so each header name
				// yields one element.
				String value = request.getHeader(name);
				writer.writeStartElement(XHTTP_NS, "header");
				writer.writeAttribute("name", name);
				writer.writeAttribute("value", value);
				writer.writeEndElement();
			}
	
			// a HTTP objektumhoz kapoct attributumokat
			Enumeration<String> attributeNames = request.getAttributeNames();
			while (attributeNames.hasMoreElements()) {
				String name = attributeNames.nextElement();
				writer.writeStartElement(XHTTP_NS, "attribute");
				writer.writeAttribute("name", name);
				// Flushes what has been written so far before generateData inserts the attribute's
				// data.
				writer.flush();
				Object attr = request.getAttribute(name);
				// Writes the attribute as nested XML when XMLObject can map it to a Source, as a
				// value attribute if it is a String, and otherwise leaves the element empty.
				generateData(writer, attr);
				writer.writeEndElement();
			}
	
			// a bejelentkezett fellettapplikaciohoz kotodott session valtozokat
			// tartalmazo objektumokat
			HttpSession session = request.getSession();
			Enumeration<String> sessionAttributeNames = session.getAttributeNames();
			while (sessionAttributeNames.hasMoreElements()) {
				String name = sessionAttributeNames.nextElement();
				writer.writeStartElement(XHTTP_NS, "session");
				writer.writeAttribute("name", name);
				Object attr = session.getAttribute(name);
				generateData(writer, attr);
				writer.writeEndElement();
			}
			
			@SuppressWarnings("unchecked")
			Map<String, String[]> parameterMap = request.getParameterMap();
			for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
				// Each value of a parameter becomes its own input element; for example, ?a=1&a=2
				// gives two inputs named a.
				for (String value : entry.getValue()) {
					writer.writeStartElement(XHTTP_NS, "input");
					writer.writeAttribute("name", entry.getKey());
					writer.writeAttribute("value", value);
					writer.writeEndElement();
				}
			}
			
			// Ha az url-ben szerepelt a context azonosito, akkor itt 
			// megkeresi a parameter map-et
			String contextId=(String) request.getAttribute("contextId");
			// contextId is read from the request attributes, not from the parameters. The session
			// entry it names is replayed as extra input elements only when that entry is a Map,
			// which is cast to name-to-String-array entries in the same shape as getParameterMap.
			if (contextId!=null) {
				Object contextData=session.getAttribute(contextId);
				if (contextData!=null && contextData instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String[]> savedParameterMap=
						(Map<String, String[]>) contextData;
					
					for (Map.Entry<String, String[]> entry : savedParameterMap.entrySet()) {
						for (String value : entry.getValue()) {
							writer.writeStartElement(XHTTP_NS, "input");
							writer.writeAttribute("name", entry.getKey());
							writer.writeAttribute("value", value);
							writer.writeEndElement();
						}
					}		
				}
			}
			
			// a kapott fajlfeltoltesbol keszitett xml inputok
			writer.flush();
			
			// teljes xml content argumentum eseten probalja betolteni a parszolt xml-t
			if (content!=null) {
				// An explicit content file takes precedence over any request body. It is parsed as
				// XML and wrapped in one unnamed content element.
				InputStream is=new FileInputStream(content);
				writer.writeStartElement(XHTTP_NS, "content");
				generateData(writer, new XMLObject(is));
				is.close();
				writer.writeEndElement();
			} else // a kapott getozott content
			if (ServletFileUpload.isMultipartContent(request)) {
				// Parts are sorted by content type into three maps keyed by field name, so a
				// repeated field name keeps only its last part, and parts of any other type are
				// dropped.
				HashMap<String, String> inputs=new HashMap<String, String>();
				HashMap<String, InputStream> xmlcontent=new HashMap<String, InputStream>();
				HashMap<String, InputStream> htmlContent=new HashMap<String, InputStream>();
				try {
					FileItemFactory factory=new DiskFileItemFactory();
					ServletFileUpload upload=new ServletFileUpload(factory);
					
					List<DiskFileItem> items = upload.parseRequest(request);
					for (DiskFileItem item:items) {
						String contentType=item.getContentType();
						// A part with no content type, as an ordinary form field usually is,
						// counts as a text input.
						if (contentType == null || contentType.startsWith("text/plain")) {
							inputs.put(item.getFieldName(),item.getString());
						}
						else
						if (contentType.startsWith("text/xml")) {
							xmlcontent.put(item.getFieldName(), item.getInputStream());
						}
						else
						if (contentType.startsWith("text/html")) {
							htmlContent.put(item.getFieldName(), item.getInputStream());
						}
					}
				} catch (FileUploadException e) {
					// Wrapping the upload failure in an IOException routes it to the XMLException
					// conversion at the end of the method.
					throw new IOException(e);
				}
				
				// {@todo} ervenyes kene minden bevitelre
				for (Map.Entry<String, String> entry:inputs.entrySet()) {
					// Multipart text fields are written as input elements after the ordinary
					// parameters.
					writer.writeStartElement(XHTTP_NS, "input");
					writer.writeAttribute("name", entry.getKey());
					writer.writeAttribute("value", entry.getValue());
					writer.writeEndElement();
				}
				
				for (Map.Entry<String, InputStream> entry:xmlcontent.entrySet()) {
					InputStream is=entry.getValue();
					// Each XML part becomes a content element named after its field, with the
					// parsed document nested inside it.
					writer.writeStartElement(XHTTP_NS, "content");
					writer.writeAttribute("name", entry.getKey());
					generateData(writer, new XMLObject(is));
					writer.writeEndElement();
				}
				for (Map.Entry<String, InputStream> entry:htmlContent.entrySet()) {
					InputStream is=entry.getValue();
					writer.writeStartElement(XHTTP_NS, "content");
					writer.writeAttribute("name", entry.getKey());
					// HTML parts go through generateDataHTML, which parses them with
					// XMLHelper.html2Source rather than as XML.
					generateDataHTML(writer, is);
					writer.writeEndElement();
				}
			} 
			else 
			{
				String contentType=request.getContentType();
				// a content-length feltetlenul <> 0 kell hogy legyen
				if (contentType != null && request.getContentLength() > 0) {
					if (contentType.startsWith("text/xml")) {						
						// getContent reads from a temp-file copy of the body, so repeated calls
						// within one request each return the whole body.
						InputStream is = getContent(request);
						writer.writeStartElement(XHTTP_NS, "content");
						generateData(writer, new XMLObject(is));
						is.close();
						writer.writeEndElement();
					} else if (contentType.startsWith("text/html")) {
						InputStream is = getContent(request);
						writer.writeStartElement(XHTTP_NS, "content");
						generateDataHTML(writer, is);
						is.close();
						writer.writeEndElement();
					}
				}
			}
			// Closes the root element, turns the buffer into a string, and wraps it in a SAXSource
			// over a StringReader so it can be parsed independently of the writer.
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			sw.flush();
			writer.close();
			String buffer=sw.getBuffer().toString();
			sw.close();
			return new SAXSource(new InputSource(new StringReader(buffer)));
		} catch (XMLStreamException e) {
			// Stream-writer and I/O failures both reach callers as XMLException.
			throw new XMLException(e);
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}
	
	/**
	 * On the first call, copies the request body to a temp file and stores that File under the
	 * content-cache attribute. Later calls for the same request reuse the file, and each returns a
	 * new stream starting at the beginning, which the caller closes. The file is scheduled for
	 * deletion only when the JVM exits.
	 */
	private static InputStream getContent(HttpServletRequest request)
		throws IOException {
		File contentCache= (File) request.getAttribute("content-cache");
		if (contentCache==null) {
			contentCache=File.createTempFile("cache", ".tmp");
			contentCache.deleteOnExit();
			request.setAttribute("content-cache", contentCache);
			// try-with-resources closes the cache file before it is reopened for reading below.
			try (FileOutputStream cacheOutput = new FileOutputStream(contentCache)) {
				IOUtils.copy(request.getInputStream(), cacheOutput);
			}
		}
		
		return new FileInputStream(contentCache);
	}
	
	/**
	 * Nests object as XML inside the element just started when XMLObject maps it to a Source.
	 * Otherwise a String becomes a value attribute, and anything else writes nothing.
	 */
	private static void generateData(XMLStreamWriter xmlWriter, Object object) 
		throws XMLException 
	{
		try {
			Source source = XMLObject.map2Source(object);						
			// The result wraps a content handler built on xmlWriter, so the transformed output
			// lands inside the current element of the same writer.
			Result result=XMLObject.map2Result(new SAXFilteredContentHandler (xmlWriter));
			if (source != null && result != null) {
				Transformer trans=XMLHelper.getTransformer();
				// The XML declaration is suppressed because the output is nested inside an
				// existing document.
				trans.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
				trans.setOutputProperty(OutputKeys.STANDALONE, "no");
				// Writing empty characters closes the pending start tag, so the transformer's
				// output is not mixed into the open tag.
				xmlWriter.writeCharacters("");
				xmlWriter.flush();				
				trans.transform(source, result);							
			} else if (object instanceof String) {
				// The value attribute can still be added only because nothing has been written
				// since the element's start tag.
				xmlWriter.writeAttribute("value", (String) object);
			}
		} catch (XMLStreamException e) {
			throw new XMLException(e);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}	
	
	/**
	 * Parses an HTML stream with XMLHelper.html2Source and copies it into the current element
	 * through the same kind of transform as generateData. Nothing is written when no source or
	 * result is produced.
	 */
	private static void generateDataHTML (XMLStreamWriter xmlWriter, InputStream is) throws XMLException {
		try {
			
			Source source = XMLHelper.html2Source(is);
			Result result=XMLObject.map2Result(new SAXFilteredContentHandler (xmlWriter));
			if (source != null && result != null) {
				Transformer trans=XMLHelper.getTransformer();
				trans.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
				trans.setOutputProperty(OutputKeys.STANDALONE, "no");
				trans.transform(source, result);							
			}
		}
		catch (TransformerException e) {
			throw new XMLException(e);
		}
	}
	
	/**
	 * Passes no content file, so the body is taken from the request itself.
	 */
	public static Source context2xml(Settings settings, HttpServletRequest request)
			throws XMLException {
		return context2xml(settings,request,null);
	}
	
}
