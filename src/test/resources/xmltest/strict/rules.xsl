<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="urn:test">
	<xsl:template match="/t:Payment">
		<errors>
			<xsl:if test="number(t:Amt) &gt; 10">
				<error code="STRICT" field="Amt">Amount over 10</error>
			</xsl:if>
		</errors>
	</xsl:template>
</xsl:stylesheet>
