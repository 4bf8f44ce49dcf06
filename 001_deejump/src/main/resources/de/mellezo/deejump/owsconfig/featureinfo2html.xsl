<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the GetFeatureInfo feature collection into one HTML table per feature. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:gml="http://www.opengis.net/gml" exclude-result-prefixes="gml">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <html>
      <head>
        <title>Feature info</title>
      </head>
      <body>
        <xsl:if test="not(//gml:featureMember/* | //gml:featureMembers/*)">
          <p>No features found.</p>
        </xsl:if>
        <xsl:for-each select="//gml:featureMember/* | //gml:featureMembers/*">
          <table border="1">
            <tr>
              <th colspan="2">
                <xsl:value-of select="local-name()"/>
              </th>
            </tr>
            <xsl:for-each select="*[not(*)]">
              <tr>
                <td>
                  <xsl:value-of select="local-name()"/>
                </td>
                <td>
                  <xsl:value-of select="."/>
                </td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
