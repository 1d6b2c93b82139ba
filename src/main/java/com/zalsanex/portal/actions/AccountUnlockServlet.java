/*
 * Unlocks the session's current profile when the caller gives a valid invitation code, then
 * redirects to the dashboard under the configured private location. doGet strips whitespace and
 * quotes from the sponsor and code parameters. Either of two fixed codes is accepted outright. Any
 * other code is looked up as an invitation token among the people in the sponsor's collection. On
 * a match it sends an update that sets the profile object's locked attribute to unlocked. The
 * session attribute com.blaboum.unlock.error carries the outcome to the page reached after the
 * redirect.
 */
package com.zalsanex.portal.actions;

import com.zalsanex.client.StoreClient;
import com.zalsanex.client.StoreMessageWrapper;
import com.zalsanex.portal.utils.BrokerConnectionManager;
import com.zalsanex.portal.utils.WebAppTools;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.utils.URIUtils;
import org.apache.log4j.Logger;
import org.objectml.ns.Context;
import org.objectml.ns.NamespaceHelper;
import org.objectml.store.StoreException;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servlet implementation class AccountUnlockServlet
 */
public class AccountUnlockServlet extends ManagerServlet {
	static Logger logger = Logger.getLogger(AccountUnlockServlet.class);
	
	/**
	 * Base URI of the private zone, set once in init from the portal setting (with a local
	 * default) and used to resolve the dashboard redirect target.
	 */
	URI privateUrl;

	/**
	 * Prefix map passed to the XPath lookup that finds the token placeholder in the search
	 * document.
	 */
	NamespaceHelper nh = new NamespaceHelper() {{
			associate("person", "http://objectml.org/ns/Categories/people");
	}};
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			privateUrl = new URI(WebAppTools.ensureDir(settings.getProperty("com.109lab.portal.private.location", "http://localhost:8080/blaboum-app/private")));
			
		} catch (URISyntaxException e) {
			// A malformed configured location stops servlet initialisation instead of failing
			// later on each redirect.
			throw new ServletException(e);
		}
	}
	   
	public void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException
	{
		HttpSession session = httpRequest.getSession();
		
		// Matches any run of spaces, newlines, tabs, double or single quotes; replacing it with an
		// empty string removes all of them anywhere in the value, so ab c' with a leading space
		// becomes abc.
		String cleanReg = "[ \n\t\"'][ \n\t\"']*";
		
		String sponsorCollection = WebAppTools.getProperty(httpRequest, "sponsor_email", "");
		sponsorCollection = sponsorCollection.replaceAll(cleanReg,"");
		
		String invitationToken = WebAppTools.getProperty(httpRequest, "invitation_code", "");
		invitationToken = invitationToken.replaceAll(cleanReg, "");
		
		// Read from the session, not the request; it becomes the store-id of the update object, so
		// the unlock applies to the profile held by the session.
		String currentProfile = (String) session.getAttribute(Context.Param.WHO_PROFILE);
		
		// stays set unless the account is unlocked
		session.setAttribute("com.blaboum.unlock.error", "true");
		try {
			StoreClient store = BrokerConnectionManager.getStoreClient(context, settings);
			// Either fixed code unlocks without consulting the store; any other value, including
			// an empty one, goes through the token search below.
			boolean unlocked = ("<UNLOCK_CODE_1>".equals(invitationToken) || "<UNLOCK_CODE_2>".equals(invitationToken));
			
			if (!unlocked) {
				// Look the invitation token up among the people of the sponsor's collection
				
				org.w3c.dom.Document search = XMLHelper.parse(
					" <oml:search xmlns:oml='http://objectml.org/ns/200905/ObjectML'>" +
					"<oml:filter oml:field='{http://objectml.org/ns/200905/ObjectML}category'>" +
					"<oml:value>http://objectml.org/ns/Categories/people</oml:value>" +
					"</oml:filter>" +
					"<oml:filter oml:field='{http://109lab.com/ns/categories/security/profile}invitationToken'>" +
					"<oml:value name='token' />" +
					"</oml:filter>" +
					"</oml:search>");
				
				Element searchRoot = search.getDocumentElement();
				// The search is scoped to the sponsor's collection here on the root element and
				// again on the message below.
				searchRoot.setAttributeNS("http://objectml.org/ns/200905/ObjectML", "oml:collection", sponsorCollection);
				
				// Fills the empty value element named token with the cleaned code, so the second
				// filter requires the person's invitationToken field to equal it.
				Element tokenEl = (Element) XMLHelper.xpathLookupFirstNode(nh, search, "//oml:value[@name='token']");
				XMLHelper.appendText(tokenEl, invitationToken);
				
				StoreMessageWrapper tokenCheck = (StoreMessageWrapper) store.prepareObjectSearchMessage();
				tokenCheck.contextualizeMessage(httpRequest);
				
				tokenCheck.setCollection(sponsorCollection);
				tokenCheck.getTextMessage().setText(XMLHelper.serialize(search));

				StringWriter writer = new StringWriter();
				// The listing goes into a buffer that is not read again; only the number of
				// matching people matters, and any count above zero unlocks.
				int count = store.doListObjects("http://objectml.org/ns/Categories/people", tokenCheck, new PrintWriter(writer));
				
				unlocked = count > 0;
			}
			
			if (unlocked) {
				// Create a profile object to unlock
				
				org.w3c.dom.Document profileDoc = XMLHelper.parse("<oml:object xmlns:oml='http://objectml.org/ns/200905/ObjectML' />");
				Element profileRoot = profileDoc.getDocumentElement();
				
				// The update addresses the profile by store-id and carries only the locked
				// attribute in the security profile namespace.
				profileRoot.setAttributeNS("http://objectml.org/ns/200905/ObjectML", "oml:store-id", currentProfile);
				profileRoot.setAttributeNS("http://objectml.org/ns/200905/ObjectML", "oml:category", "http://109lab.com/ns/categories/security/profile");
				profileRoot.setAttributeNS("http://109lab.com/ns/categories/security/profile", "profile:locked", "unlocked");
				
				// Set before the send, so this flag stays set even if doSendObject throws.
				session.setAttribute("http://109lab.com/ns/categories/security/profile-dirty", Boolean.TRUE);
				
				StoreMessageWrapper profileUpdate = (StoreMessageWrapper) store.prepareObjectSearchMessage();
				profileUpdate.contextualizeMessage(httpRequest);
				
				TextMessage message = profileUpdate.getTextMessage();
				message.setText(XMLHelper.serialize(profileDoc));
				// This action property makes the prepared message an object update.
				message.setStringProperty(Context.Param.WHAT_ACTION, "action.object.update");
				
				logger.info("Unlocking account '" + session.getAttribute(Context.Param.WHAT_COLLECTION) + "'");
				
				StringWriter response = new StringWriter();
				store.doSendObject("http://109lab.com/ns/categories/security/profile", profileUpdate, new PrintWriter(response), true);
				// Reached only when doSendObject returns without throwing, so a failed store call
				// leaves the error flag set at the start of the request in place.
				session.removeAttribute("com.blaboum.unlock.error");
				
			} else {
				logger.info("Bad vales to unlock account '" + session.getAttribute(Context.Param.WHAT_COLLECTION) + "'");
				session.setAttribute("com.blaboum.unlock.error", "true");
			}
			
		} catch (XMLException e) {
			// Each XML, XPath, store, messaging or I/O failure is only logged; control falls
			// through to the redirect with the error flag still set.
			logger.info(e.getMessage());
		} catch (XPathExpressionException e) {
			logger.info(e.getMessage());
		} catch (StoreException e) {
			logger.info(e.getMessage());
		} catch (JMSException e) {
			logger.info(e.getMessage());
		} catch (IOException e) {
			logger.info(e.getMessage());
		}
		
		try {
			// The redirect happens on every path; resolving dashboard against privateUrl follows
			// URI reference rules, so it replaces the last path segment unless the base ends with
			// a slash.
			httpResponse.sendRedirect(URIUtils.resolve(privateUrl, "dashboard").toASCIIString());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}
	
	private static String unAccent(String s) {
		String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("");
	}
	
	private String cleanup(String inputString) {
		return unAccent(inputString).toUpperCase();
	}
	
	public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException {
		// POST is handled exactly like GET.
		doGet(httpRequest, httpResponse);
	}

	@Override
	public void destroy() {
	}
}
