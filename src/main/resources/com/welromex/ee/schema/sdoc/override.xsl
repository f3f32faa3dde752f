<?xml version="1.0" encoding="UTF-8"?>
<!--
  Applies an xs:override element (the parameter overrideElement) to the schema document being
  overridden, as defined in XSD 1.1: a top-level component of the document is replaced by the
  child of xs:override of the same kind and name; each xs:include becomes an xs:override carrying
  the same overriding components, and each xs:override receives them too, ahead of its own
  children that they replace. Everything else is copied unchanged.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema">

  <xsl:param name="overrideElement" select="document('param:overrideElement')/*"/>

  <xsl:template match="/">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="xs:schema">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="xs:schema/xs:simpleType | xs:schema/xs:complexType | xs:schema/xs:group
                       | xs:schema/xs:attributeGroup | xs:schema/xs:element | xs:schema/xs:attribute
                       | xs:schema/xs:notation">
    <xsl:variable name="replacement" select="$overrideElement/*[local-name() = local-name(current())
        and namespace-uri() = namespace-uri(current()) and @name = current()/@name]"/>
    <xsl:choose>
      <xsl:when test="$replacement">
        <xsl:copy-of select="$replacement[1]"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="xs:schema/xs:include">
    <xs:override schemaLocation="{@schemaLocation}">
      <xsl:copy-of select="$overrideElement/*"/>
    </xs:override>
  </xsl:template>

  <xsl:template match="xs:schema/xs:override">
    <xs:override schemaLocation="{@schemaLocation}">
      <xsl:copy-of select="$overrideElement/*"/>
      <xsl:for-each select="*">
        <xsl:variable name="current" select="."/>
        <xsl:if test="not($overrideElement/*[local-name() = local-name($current)
            and namespace-uri() = namespace-uri($current) and @name = $current/@name])">
          <xsl:copy-of select="."/>
        </xsl:if>
      </xsl:for-each>
    </xs:override>
  </xsl:template>

  <xsl:template match="node()">
    <xsl:copy-of select="."/>
  </xsl:template>

</xsl:stylesheet>
