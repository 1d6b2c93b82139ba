/*
 * Maps image URLs onto a JMS media request. getPattern supplies the regex, and completeRequest
 * copies the matched groups into string properties of the message, marked with resource type
 * "image".
 */
package com.zalsanex.portal.mappers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

public class ImageResourceMapper implements Mapper {
    
    Pattern imageResourcePattern =                  
        Pattern.compile("/(image|resource/([a-zA-Z0-9\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~\\.]+\\@[a-zA-Z0-9\\-\\.]+))/([0-9]+x[0-9]+|small|medium|large)/([0-9A-Za-z\\-]+)\\.(png|jpg)");
    
    public Pattern getPattern() {
        return imageResourcePattern;
    }
    
    public void completeRequest(Matcher matcher,Message mediaRequestMessage) throws JMSException {
        
        String resourceType = "image";
        
        String resourceFormat = "image/jpeg";
        
        String collection = matcher.group(2);
        String resourceSize = matcher.group(3);
        String resourceId = matcher.group(4);
        String ext = matcher.group(5);
        if("jpg".equals(ext)) {
            resourceFormat = "image/jpeg";
        } else if("png".equals(ext)) {
            resourceFormat = "image/png";
        }
        if(collection != null) {
            // The same collection value is written under both property names.
            mediaRequestMessage.setStringProperty("what.collection", collection );
            mediaRequestMessage.setStringProperty("collection", collection );
        }
        mediaRequestMessage.setStringProperty("resourceId", resourceId );
        
        mediaRequestMessage.setStringProperty("resourceType", resourceType );
        mediaRequestMessage.setStringProperty("resourceSize", resourceSize );
        mediaRequestMessage.setStringProperty("resourceFormat", resourceFormat );
    }
}
