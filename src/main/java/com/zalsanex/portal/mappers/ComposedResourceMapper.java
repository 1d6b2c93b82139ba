/*
 * Maps a composed-resource URL onto a JMS media request. getPattern supplies the regex, and
 * completeRequest, given a matcher that has already matched it, copies the captured parts into
 * string properties of the message and tags it with resource type "composed".
 */
package com.zalsanex.portal.mappers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

public class ComposedResourceMapper implements Mapper {
    
    final static String rawPattern = "/resource/([0-9-A-Za-z\\-\\.\\@\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+)/([0-9-A-Za-z\\-]+)/([0-9]+)dpi/([^/]*)\\.(png|jpg)";
    
    final static Pattern composedResourcePattern = Pattern.compile(rawPattern);
    
    /**
     * /resource/{collection}/{resourceId}/{resolution}dpi/{component}.{ext}
     */
    
    public Pattern getPattern() {
        return composedResourcePattern;
    }
    
    public void completeRequest(Matcher matcher,Message mediaRequestMessage) throws JMSException {
        
        String resourceType = "composed";
        
        String collection = matcher.group(1);
        String resourceId = matcher.group(2);
        String resolution = matcher.group(3);
        String resourceFormat = "image/jpeg";
        String component = matcher.group(4);
        String ext = matcher.group(5);
        // The extension group admits only png or jpg, so one of these branches always applies; png
        // gives image/png.
        if("jpg".equals(ext)) {
            resourceFormat = "image/jpeg";
        } else if("png".equals(ext)) {
            resourceFormat = "image/png";
        }
        mediaRequestMessage.setStringProperty("collection", collection );
        mediaRequestMessage.setStringProperty("resourceId", resourceId );
        
        mediaRequestMessage.setStringProperty("resourceType", resourceType );
        mediaRequestMessage.setStringProperty("resourceComponent", component );
        mediaRequestMessage.setStringProperty("resourceResolution", resolution );
        mediaRequestMessage.setStringProperty("resourceFormat", resourceFormat );
        
    }
}
