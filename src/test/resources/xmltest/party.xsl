<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="urn:test">
	<xsl:template match="t:Dbtr">
		<xsl:value-of select="upper-case(t:Nm)"/>
	</xsl:template>
</xsl:stylesheet>
