/*
 * Stand-in for the object store client's com.zalsanex.client.StoreClient and the store behind it,
 * which cannot be had. No broker: the client does the store's work itself. Each collection keeps
 * its ObjectML objects in <root>/<collection>/objects.xml and its media in <root>/<collection>/media.
 */
package com.zalsanex.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.dom.DOMSource;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.objectml.ns.Context;
import org.objectml.ns.NamespaceHelper;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StoreClient {

	private static final String OML = NamespaceHelper.OML;
	private static final Object LOCK = new Object();

	private final File root;
	private boolean open = true;

	public StoreClient(File root) {
		this.root = root;
	}

	public StoreMessage prepareObjectSearchMessage() {
		return new StoreMessageWrapper(new ActiveMQTextMessage());
	}

	public StoreMessage prepareObjectStoreMessage() {
		return new StoreMessageWrapper(new ActiveMQTextMessage());
	}

	/** a message that carries the uploaded file and the object the request asks for */
	public StoreMessage prepareMediaUploadMessage(HttpServletRequest request, String filename, File file)
			throws StoreException {
		StoreMessageWrapper message = new StoreMessageWrapper(new ActiveMQTextMessage());
		try {
			TextMessage text = message.getTextMessage();
			text.setStringProperty("filename", filename);
			text.setStringProperty("file", file.getPath());
			for (String key : new String[] { "oml-category", "oml-store-id" }) {
				Object value = request.getAttribute(key);
				text.setStringProperty(key, value != null ? (String) value : request.getParameter(key));
			}
		} catch (JMSException e) {
			throw new StoreException(e);
		}
		return message;
	}

	public TextMessage createTextMessage() {
		return new ActiveMQTextMessage();
	}

	public void close() {
		open = false;
	}

	/** writes the matching objects as an oml:object-list, a page of them if asked; answers their count */
	public int doListObjects(String category, StoreMessage msg, PrintWriter out)
			throws StoreException, IOException {
		TextMessage message = text(msg);
		Document search = parse(message);
		String collection = collection(message);
		if (search != null && search.getDocumentElement().hasAttributeNS(OML, "collection")) {
			collection = search.getDocumentElement().getAttributeNS(OML, "collection");
		}
		List<Element> found = new ArrayList<Element>();
		for (Element object : objects(load(collection))) {
			if (matches(object, category, search)) {
				found.add(object);
			}
		}
		int size = intProperty(message, "pageSize", found.size());
		int from = Math.min(found.size(), (intProperty(message, "page", 1) - 1) * size);
		found = found.subList(from, Math.min(found.size(), from + size));
		write(found, null, out);
		return found.size();
	}

	/**
	 * deletes the objects of the message text, or saves them into those stored (any other action);
	 * the stand-in always works synchronously
	 */
	public void doSendObject(String category, StoreMessage msg, PrintWriter out, boolean sync)
			throws StoreException, IOException {
		TextMessage message = text(msg);
		String action = property(message, Context.Param.WHAT_ACTION);
		String collection = collection(message);
		Document sent = parse(message);
		List<Element> answer = new ArrayList<Element>();
		synchronized (LOCK) {
			Document store = load(collection);
			for (Element object : sent == null ? new ArrayList<Element>() : objects(sent)) {
				if (!object.hasAttributeNS(OML, "store-id")) {
					object.setAttributeNS(OML, "oml:store-id", Misc.uuid());
				}
				if (!object.hasAttributeNS(OML, "category") && category != null) {
					object.setAttributeNS(OML, "oml:category", category);
				}
				Element stored = find(store, object.getAttributeNS(OML, "store-id"));
				if (action != null && action.contains("delete")) {
					if (stored != null) {
						store.getDocumentElement().removeChild(stored);
					}
					answer.add(object);
				} else {
					answer.add(merge(store, stored, object));
				}
			}
			save(store, collection);
		}
		write(answer, action, out);
	}

	public void doLoadObject(String id, String category, StoreMessage msg, PrintWriter out)
			throws StoreException, IOException {
		List<Element> found = new ArrayList<Element>();
		Element object = find(load(collection(text(msg))), id);
		if (object != null && matches(object, category, null)) {
			found.add(object);
		}
		write(found, null, out);
	}

	/** a PDF page that lists the object's values */
	public void doLoadObjectPreview(String id, String category, StoreMessage msg, OutputStream os)
			throws StoreException, IOException {
		Element object = find(load(collection(text(msg))), id);
		if (object == null || !matches(object, category, null)) {
			throw new StoreException("No object " + id);
		}
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream content = new PDPageContentStream(pdf, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 11);
		content.setLeading(14);
		content.newLineAtOffset(50, 740);
		NamedNodeMap attributes = object.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (!attr.getName().startsWith("xmlns")) {
				content.showText((attr.getLocalName() + ": " + attr.getValue()).replaceAll("[^\\x20-\\x7E]", "?"));
				content.newLine();
			}
		}
		content.showText(object.getTextContent().trim().replaceAll("[^\\x20-\\x7E]", "?"));
		content.endText();
		content.close();
		pdf.save(os);
		pdf.close();
	}

	public void doObjectSearch(StoreMessage msg, PrintWriter out) throws StoreException, IOException {
		doListObjects(null, msg, out);
	}

	/** adds the account's objects that the collection does not hold yet */
	public void doInitAccount(String collection, InputStream accountData) throws StoreException, IOException {
		Document account = parseXml(IOUtils.toString(accountData, "UTF-8"));
		synchronized (LOCK) {
			Document store = load(collection);
			for (Element object : objects(account)) {
				if (find(store, object.getAttributeNS(OML, "store-id")) == null) {
					merge(store, null, object);
				}
			}
			save(store, collection);
		}
	}

	/** keeps the uploaded file as a resource, and an object for it where a category is given */
	public void doSaveMedia(String resourceId, StoreMessage msg) throws StoreException, IOException {
		TextMessage message = text(msg);
		String collection = collection(message);
		FileUtils.copyFile(new File(property(message, "file")), new File(dir(collection, "media"), resourceId));
		String category = property(message, "oml-category");
		if (category != null) {
			String storeId = property(message, "oml-store-id");
			Document object = parseXml("<oml:object xmlns:oml='" + OML + "'/>");
			Element root = object.getDocumentElement();
			root.setAttributeNS(OML, "oml:store-id", storeId != null ? storeId : Misc.uuid());
			root.setAttributeNS(OML, "oml:category", category);
			root.setAttributeNS(OML, "oml:resource", resourceId);
			if (property(message, "filename") != null) {
				root.setAttributeNS(OML, "oml:filename", property(message, "filename"));
			}
			synchronized (LOCK) {
				Document store = load(collection);
				merge(store, find(store, root.getAttributeNS(OML, "store-id")), root);
				save(store, collection);
			}
		}
	}

	/** writes the requested image resource into the target file, scaled as the request asks */
	public void doLoadMedia(Message request, File target) throws StoreException {
		try {
			TextMessage message = (TextMessage) request;
			checkOpen();
			File media = new File(dir(collection(message), "media"), property(message, "resourceId"));
			BufferedImage image = media.isFile() ? ImageIO.read(media) : null;
			if (image == null) {
				throw new StoreException("No image resource " + media.getName());
			}
			double scale;
			if ("composed".equals(property(message, "resourceType"))) {
				scale = Integer.parseInt(property(message, "resourceResolution")) / 72.0;
			} else {
				String size = property(message, "resourceSize");
				String box = "small".equals(size) ? "100x100" : "medium".equals(size) ? "300x300"
						: "large".equals(size) ? "800x800" : size;
				String[] wh = box.split("x");
				scale = Math.min(Double.parseDouble(wh[0]) / image.getWidth(),
						Double.parseDouble(wh[1]) / image.getHeight());
			}
			boolean png = "image/png".equals(property(message, "resourceFormat"));
			int width = (int) Math.max(1, Math.round(image.getWidth() * scale));
			int height = (int) Math.max(1, Math.round(image.getHeight() * scale));
			BufferedImage scaled = new BufferedImage(width, height,
					png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(image, 0, 0, width, height, png ? null : Color.WHITE, null);
			g.dispose();
			target.getParentFile().mkdirs();
			ImageIO.write(scaled, png ? "png" : "jpg", target);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	private void checkOpen() throws StoreException {
		if (!open) {
			throw new StoreException("Store client is closed");
		}
	}

	private TextMessage text(StoreMessage msg) throws StoreException {
		checkOpen();
		return ((StoreMessageWrapper) msg).getTextMessage();
	}

	private static String property(Message message, String name) throws StoreException {
		try {
			return message.getStringProperty(name);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	private static int intProperty(Message message, String name, int defaultValue) throws StoreException {
		try {
			return message.propertyExists(name) ? message.getIntProperty(name) : defaultValue;
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	/** the collection a path names ("collection"), else that of the context */
	private static String collection(Message message) throws StoreException {
		String collection = property(message, "collection");
		collection = collection != null ? collection : property(message, Context.Param.WHAT_COLLECTION);
		if (collection == null) {
			throw new StoreException("No collection");
		}
		return collection;
	}

	private File dir(String collection, String name) throws IOException {
		File dir = new File(new File(root, URLEncoder.encode(collection, "UTF-8").replace(".", "%2E")), name);
		dir.mkdirs();
		return dir;
	}

	private static Document parse(TextMessage message) throws StoreException {
		try {
			String text = message.getText();
			return text == null || text.trim().length() == 0 ? null : parseXml(text);
		} catch (JMSException e) {
			throw new StoreException(e);
		}
	}

	private static Document parseXml(String xml) throws StoreException {
		try {
			return XMLHelper.parse(xml);
		} catch (XMLException e) {
			throw new StoreException(e);
		}
	}

	private static Document xml(XMLObject object) throws StoreException {
		try {
			return object.getDocument();
		} catch (XMLException e) {
			throw new StoreException(e);
		}
	}

	private Document load(String collection) throws StoreException, IOException {
		File file = new File(dir(collection, ""), "objects.xml");
		return file.exists() ? xml(new XMLObject(file)) : parseXml("<oml:object-list xmlns:oml='" + OML + "'/>");
	}

	private void save(Document store, String collection) throws StoreException, IOException {
		try {
			XMLHelper.serialize(new DOMSource(store), new File(dir(collection, ""), "objects.xml"));
		} catch (XMLException e) {
			throw new StoreException(e);
		}
	}

	/** the root if it is an object, else the objects below it */
	private static List<Element> objects(Document doc) {
		List<Element> objects = new ArrayList<Element>();
		Element root = doc.getDocumentElement();
		if (OML.equals(root.getNamespaceURI()) && "object".equals(root.getLocalName())) {
			objects.add(root);
		}
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && OML.equals(node.getNamespaceURI()) && "object".equals(node.getLocalName())) {
				objects.add((Element) node);
			}
		}
		return objects;
	}

	private static Element find(Document store, String id) {
		for (Element object : objects(store)) {
			if (object.getAttributeNS(OML, "store-id").equals(id)) {
				return object;
			}
		}
		return null;
	}

	/** the object's category, then each oml:filter of a search: the object has field {ns}name at one of its values */
	private static boolean matches(Element object, String category, Document search) {
		if (category != null && !category.equals(object.getAttributeNS(OML, "category"))) {
			return false;
		}
		if (search == null) {
			return true;
		}
		for (Node filter = search.getDocumentElement().getFirstChild(); filter != null; filter = filter.getNextSibling()) {
			if (filter instanceof Element && "filter".equals(filter.getLocalName())) {
				String field = ((Element) filter).getAttributeNS(OML, "field");
				int close = field.indexOf('}');
				String ns = close > 0 ? field.substring(1, close) : null;
				String name = field.substring(close + 1);
				String value = object.hasAttributeNS(ns, name) ? object.getAttributeNS(ns, name) : null;
				boolean found = false;
				for (Node v = filter.getFirstChild(); v != null; v = v.getNextSibling()) {
					found |= v instanceof Element && v.getTextContent().trim().equals(value);
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}

	/** copies the object's attributes, and its content if it has any, into the stored one */
	private static Element merge(Document store, Element stored, Element object) {
		if (stored == null) {
			stored = (Element) store.importNode(object, true);
			store.getDocumentElement().appendChild(stored);
			return stored;
		}
		NamedNodeMap attributes = object.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			stored.setAttributeNodeNS((Attr) store.importNode(attributes.item(i), false));
		}
		if (object.hasChildNodes()) {
			while (stored.hasChildNodes()) {
				stored.removeChild(stored.getFirstChild());
			}
			for (Node child = object.getFirstChild(); child != null; child = child.getNextSibling()) {
				stored.appendChild(store.importNode(child, true));
			}
		}
		return stored;
	}

	private static void write(List<Element> objects, String action, PrintWriter out) throws StoreException {
		try {
			Document list = parseXml("<oml:object-list xmlns:oml='" + OML + "'/>");
			if (action != null) {
				list.getDocumentElement().setAttributeNS(OML, "oml:action", action);
			}
			for (Element object : objects) {
				list.getDocumentElement().appendChild(list.importNode(object, true));
			}
			out.print(XMLHelper.serialize(list));
			out.flush();
		} catch (XMLException e) {
			throw new StoreException(e);
		}
	}
}
