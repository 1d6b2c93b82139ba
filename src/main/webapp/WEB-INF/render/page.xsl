<?xml version="1.0" encoding="UTF-8"?>
<!-- The output of every section and renderer: the objects of the answer, in plain HTML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:http="http://objectml.org/ns/xhttp" xmlns:oml="http://objectml.org/ns/200905/ObjectML"
    exclude-result-prefixes="http oml">
  <xsl:output method="html" encoding="utf-8"/>
  <xsl:variable name="renderer" select="/http:context/http:attribute[@name='context.how.renderer']/@value"/>

  <xsl:template match="/http:context">
    <html>
      <head><title><xsl:value-of select="concat(http:attribute[@name='context.where.section']/@value, ' ', $renderer)"/></title></head>
      <body>
        <h1><xsl:value-of select="concat(http:attribute[@name='context.where.section']/@value, ' ', $renderer)"/></h1>
        <xsl:if test="http:session[@name='com.blaboum.unlock.error']">
          <p class="error">The account could not be unlocked.</p>
        </xsl:if>
        <ul class="kept">
          <xsl:for-each select="http:session[oml:object-list]">
            <li><xsl:value-of select="concat(@name, ':')"/>
              <xsl:for-each select="oml:object-list/oml:object"><xsl:value-of select="concat(' ', @oml:store-id)"/></xsl:for-each>
            </li>
          </xsl:for-each>
        </ul>
        <xsl:apply-templates select="http:content//oml:object"/>
        <xsl:if test="$renderer = 'edit'">
          <form method="post" action="save">
            <xsl:for-each select="http:content//oml:object/@*[namespace-uri() = '']">
              <label><xsl:value-of select="local-name()"/> <input name="field.{local-name()}" value="{.}"/></label>
            </xsl:for-each>
            <xsl:for-each select="http:input[starts-with(@name, 'field.')]">
              <label><xsl:value-of select="substring-after(@name, 'field.')"/> <input name="{@name}" value="{@value}"/></label>
            </xsl:for-each>
            <label>title <input name="field.title"/></label>
            <button>Save</button>
          </form>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="oml:object">
    <div class="object" id="{@oml:store-id}">
      <dl>
        <xsl:for-each select="@*">
          <dt><xsl:value-of select="name()"/></dt><dd><xsl:value-of select="."/></dd>
        </xsl:for-each>
      </dl>
      <xsl:for-each select="@*[local-name() = 'url']"><a class="authorize" href="{.}">Authorize</a></xsl:for-each>
      <p><xsl:value-of select="."/></p>
    </div>
  </xsl:template>
</xsl:stylesheet>
