<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="urn:test">
	<xsl:include href="party.xsl"/>
	<xsl:output method="text"/>
	<xsl:template match="/t:Payment">
		<xsl:value-of select="concat(t:Id, ': ', t:Amt, ' from ')"/>
		<xsl:apply-templates select="t:Dbtr"/>
	</xsl:template>
</xsl:stylesheet>
