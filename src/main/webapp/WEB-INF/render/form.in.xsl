<?xml version="1.0" encoding="UTF-8"?>
<!-- The input of the save renderers: a posted oml:object-list as it is, else the object that the
     form's field.<name> inputs and the service credentials of the request make -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:http="http://objectml.org/ns/xhttp" xmlns:oml="http://objectml.org/ns/200905/ObjectML"
    xmlns:authorization="http://109lab.com/ns/categories/security/authorization"
    exclude-result-prefixes="http">
  <xsl:param name="store-id"/>

  <xsl:template match="/http:context">
    <xsl:variable name="attribute" select="http:attribute"/>
    <xsl:choose>
      <xsl:when test="http:content/oml:object-list">
        <xsl:copy-of select="http:content/oml:object-list"/>
      </xsl:when>
      <xsl:otherwise>
        <oml:object-list>
          <oml:object oml:store-id="{$store-id}" oml:category="{$attribute[@name='context.what.category']/@value}">
            <xsl:for-each select="http:input[starts-with(@name, 'field.')]">
              <xsl:attribute name="{substring-after(@name, 'field.')}"><xsl:value-of select="@value"/></xsl:attribute>
            </xsl:for-each>
            <xsl:for-each select="$attribute[@name='security.service.name']">
              <xsl:attribute name="authorization:service"><xsl:value-of select="@value"/></xsl:attribute>
            </xsl:for-each>
            <xsl:for-each select="$attribute[@name='security.service.accessToken']">
              <xsl:attribute name="authorization:accessToken"><xsl:value-of select="@value"/></xsl:attribute>
            </xsl:for-each>
            <xsl:for-each select="$attribute[@name='security.service.accessSecret']">
              <xsl:attribute name="authorization:accessSecret"><xsl:value-of select="@value"/></xsl:attribute>
            </xsl:for-each>
          </oml:object>
        </oml:object-list>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
