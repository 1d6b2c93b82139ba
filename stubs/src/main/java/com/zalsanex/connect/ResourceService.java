/*
 * Stand-in for the connector library's com.zalsanex.connect.ResourceService, which cannot be had:
 * an outside service that a service object names in its authorization:service attribute, configured
 * as com.109lab.service.<name>.location (and .key, .secret).
 */
package com.zalsanex.connect;

import org.objectml.ns.NamespaceHelper;
import org.objectml.util.ResourceNotFoundException;
import org.objectml.util.Settings;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ResourceService {

	public static final String AUTHORIZATION = "http://109lab.com/ns/categories/security/authorization";

	public static ResourceService getService(Settings settings, XMLObject object)
			throws UnknownService, ResourceNotFoundException, XMLException {
		Element service = serviceObject(object);
		String name = service.getAttributeNS(AUTHORIZATION, "service");
		if (settings.getProperty("com.109lab.service." + name + ".location") == null) {
			throw new UnknownService("Unknown service '" + name + "'");
		}
		return new OAuthResourceService(name, settings);
	}

	static Element serviceObject(XMLObject object) throws ResourceNotFoundException, XMLException {
		NodeList objects = object.getDocument() == null ? null
				: object.getDocument().getElementsByTagNameNS(NamespaceHelper.OML, "object");
		if (objects == null || objects.getLength() == 0) {
			throw new ResourceNotFoundException("No service object");
		}
		return (Element) objects.item(0);
	}

	/** the session key the service is kept under */
	public abstract String getPrefix();

	/** takes the credentials the service object keeps */
	public abstract void connect(XMLObject object) throws ResourceNotFoundException, XMLException;

	/** whether the service answers with the credentials */
	public abstract boolean ping();

	/** the service's authorization address for a new request token that returns to the callback */
	public abstract String buildRequestTokenURL(Settings settings, String callbackURL) throws UnauthorizedException;
}
