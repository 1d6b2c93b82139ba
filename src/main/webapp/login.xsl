<?xml version="1.0" encoding="UTF-8"?>
<!-- The local login and registration page that UserManager forwards to; it posts back to the page first asked for -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:http="http://objectml.org/ns/xhttp" exclude-result-prefixes="http">
  <xsl:output method="html" encoding="utf-8"/>

  <xsl:template match="/http:context">
    <html>
      <head><title>Sign in</title></head>
      <body>
        <xsl:if test="http:attribute[@name='error.username_invalid']"><p class="error">The username must be an e-mail address.</p></xsl:if>
        <xsl:if test="http:attribute[@name='error.password_too_short']"><p class="error">The password must have six characters or more.</p></xsl:if>
        <xsl:if test="http:attribute[@name='error.password_mismatch']"><p class="error">The passwords differ.</p></xsl:if>
        <xsl:if test="http:attribute[@name='error.username_taken']"><p class="error">This username is registered already.</p></xsl:if>
        <form method="post">
          <input type="hidden" name="action" value="login"/>
          <label>Username <input name="username"/></label>
          <label>Password <input type="password" name="password"/></label>
          <button>Sign in</button>
        </form>
        <form method="post">
          <input type="hidden" name="action" value="register"/>
          <label>E-mail <input name="username"/></label>
          <label>Password <input type="password" name="password"/></label>
          <label>Confirm <input type="password" name="password_confirm"/></label>
          <button>Register</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
