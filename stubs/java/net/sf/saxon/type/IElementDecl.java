// Stand-in for the engine class IElementDecl: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public interface IElementDecl extends SchemaComponent {

    StructuredQName getComponentName();

    int getFingerprint();

    SchemaType getType() throws MissingComponentException;

    boolean isAbstract();

    boolean isNillable();

    boolean hasTypeAlternatives();
}
