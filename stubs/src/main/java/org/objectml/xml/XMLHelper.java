/*
 * Stand-in for the ObjectML library's org.objectml.xml.XMLHelper, which cannot be had:
 * parsing, serializing, XPath and XSL transformations on the JDK's XML tools.
 */
package org.objectml.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLHelper {

	public static Document parse(String xml) throws XMLException {
		return parse(new InputSource(new StringReader(xml)));
	}

	static Document parse(InputSource source) throws XMLException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	public static String serialize(Document doc) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(new DOMSource(doc), writer);
		return writer.toString();
	}

	public static void serialize(Source source, File file) throws XMLException {
		transform(null, source, new StreamResult(file), null);
	}

	public static void serialize(Source source, Writer writer) throws XMLException {
		transform(null, source, new StreamResult(writer), null);
	}

	public static NodeList xpathLookupNodes(NamespaceContext nc, Node node, String expression)
			throws XPathExpressionException {
		return (NodeList) xpath(nc).evaluate(expression, node, XPathConstants.NODESET);
	}

	public static Node xpathLookupFirstNode(NamespaceContext nc, Node node, String expression)
			throws XPathExpressionException {
		return (Node) xpath(nc).evaluate(expression, node, XPathConstants.NODE);
	}

	private static XPath xpath(NamespaceContext nc) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(nc);
		return xpath;
	}

	public static void appendText(Element element, String text) {
		element.appendChild(element.getOwnerDocument().createTextNode(text));
	}

	public static Transformer getTransformer() throws XMLException {
		try {
			return TransformerFactory.newInstance().newTransformer();
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	/** HTML, read as XHTML elements by TagSoup */
	public static Source html2Source(InputStream is) {
		return new SAXSource(new Parser(), new InputSource(is));
	}

	public static void transform2File(File xsl, Source source, File out, Map<String, Object> params)
			throws XMLException {
		transform(xsl, source, new StreamResult(out), params);
	}

	public static void applyTemplates(File xsl, Source source, OutputStream os, Map<String, Object> params)
			throws XMLException {
		transform(xsl, source, new StreamResult(os), params);
	}

	private static void transform(File xsl, Source source, Result result, Map<String, Object> params)
			throws XMLException {
		try {
			Transformer transformer = xsl == null ? getTransformer()
					: TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
			if (xsl == null) {
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			if (params != null) {
				for (Map.Entry<String, Object> param : params.entrySet()) {
					if (param.getValue() != null) {
						transformer.setParameter(param.getKey(), param.getValue());
					}
				}
			}
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}
}
