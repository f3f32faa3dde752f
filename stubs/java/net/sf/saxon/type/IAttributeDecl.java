// Stand-in for the engine class IAttributeDecl: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public interface IAttributeDecl extends SchemaComponent {

    StructuredQName getComponentName();

    int getFingerprint();

    SimpleType getType() throws MissingComponentException;
}
