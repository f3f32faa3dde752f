<scm:schema xmlns:scm="http://welromex.com/ns/scm">
  <scm:simpleType id="C0" name="size" targetNamespace="urn:s" variety="atomic" base="#integer">
    <scm:minInclusive value="1"/>
    <scm:maxInclusive value="9"/>
  </scm:simpleType>
  <scm:complexType id="C1" name="box" targetNamespace="urn:s" variety="element-only" base="#anyType" derivationMethod="restriction">
    <scm:attributeUse ref="C4" required="true"/>
    <scm:elementParticle ref="C3" minOccurs="1" maxOccurs="2"/>
    <scm:finiteStateMachine initialState="0">
      <scm:state nr="0"><scm:edge term="C3" to="1"/></scm:state>
      <scm:state nr="1" final="true"><scm:edge term="C3" to="2"/></scm:state>
      <scm:state nr="2" final="true"/>
    </scm:finiteStateMachine>
  </scm:complexType>
  <scm:element id="C2" name="box" targetNamespace="urn:s" global="true" type="C1"/>
  <scm:element id="C3" name="item" targetNamespace="urn:s" type="C0"/>
  <scm:attribute id="C4" name="label" type="#string"/>
</scm:schema>
