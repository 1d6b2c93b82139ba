/*
 * Stand-in for the ObjectML library's org.objectml.xml.SAXFilteredContentHandler, which cannot be
 * had: writes SAX events into an XMLStreamWriter, leaving out the document's start and end, so that
 * a document nests inside the writer's own.
 */
package org.objectml.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXFilteredContentHandler extends DefaultHandler {

	private final XMLStreamWriter writer;

	public SAXFilteredContentHandler(XMLStreamWriter writer) {
		this.writer = writer;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		try {
			writer.writeStartElement(prefix(qName), localName.length() > 0 ? localName : qName, uri);
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
					writer.writeAttribute(prefix(name), atts.getURI(i), atts.getLocalName(i).length() > 0
							? atts.getLocalName(i) : name, atts.getValue(i));
				}
			}
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			writer.writeCharacters(ch, start, length);
		} catch (XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	private static String prefix(String qName) {
		int colon = qName.indexOf(':');
		return colon < 0 ? "" : qName.substring(0, colon);
	}
}
