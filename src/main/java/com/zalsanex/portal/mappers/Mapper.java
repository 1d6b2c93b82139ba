/*
 * Pairs a URL pattern with a step that writes that pattern's matched groups into a JMS message.
 */
package com.zalsanex.portal.mappers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

public interface Mapper {
    public Pattern getPattern();
    public void completeRequest(Matcher matcher,Message mediaRequestMessage) throws JMSException ;
}
