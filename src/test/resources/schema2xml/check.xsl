<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:svrl="http://purl.oclc.org/dsdl/svrl">
  <xsl:template match="/">
    <svrl:schematron-output>
      <xsl:for-each select="//line[not(number(qty) &gt; 0)]">
        <svrl:failed-assert test="qty &gt; 0" location="line[{position()}]"><svrl:text>qty must be positive</svrl:text></svrl:failed-assert>
      </xsl:for-each>
      <xsl:for-each select="//line[number(qty) &gt; 0]"><svrl:fired-rule context="line"/></xsl:for-each>
    </svrl:schematron-output>
  </xsl:template>
</xsl:stylesheet>
