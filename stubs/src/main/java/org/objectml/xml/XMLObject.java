/*
 * Stand-in for the ObjectML library's org.objectml.xml.XMLObject, which cannot be had:
 * an XML document held as bytes or in a file.
 */
package org.objectml.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

public class XMLObject {

	private byte[] bytes;
	private File file;

	public XMLObject(InputStream is) throws XMLException {
		try {
			bytes = IOUtils.toByteArray(is);
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	public XMLObject(File file) {
		this.file = file;
	}

	public static XMLObject wrapObject(File file) {
		return new XMLObject(file);
	}

	private byte[] bytes() throws XMLException {
		try {
			return bytes != null ? bytes : FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

	public String getString() throws XMLException {
		return new String(bytes(), StandardCharsets.UTF_8);
	}

	/** the parsed document, null when there is no content */
	public Document getDocument() throws XMLException {
		byte[] content = bytes();
		return content.length == 0 ? null
				: XMLHelper.parse(new InputSource(new ByteArrayInputStream(content)));
	}

	/** a Source for what holds XML, null for anything else */
	public static Source map2Source(Object object) throws XMLException {
		if (object instanceof XMLObject) {
			XMLObject xml = (XMLObject) object;
			return xml.file != null ? new StreamSource(xml.file)
					: new StreamSource(new ByteArrayInputStream(xml.bytes));
		} else if (object instanceof Node) {
			return new DOMSource((Node) object);
		} else if (object instanceof Source) {
			return (Source) object;
		}
		return null;
	}

	public static Result map2Result(ContentHandler handler) {
		return new SAXResult(handler);
	}
}
