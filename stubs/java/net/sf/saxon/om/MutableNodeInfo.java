// Stand-in for the engine class MutableNodeInfo: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.Builder;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SchemaType;

public interface MutableNodeInfo extends NodeInfo {

    void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit);

    void insertSiblings(NodeInfo[] source, boolean before, boolean inherit);

    void addAttribute(NodeName name, SimpleType type, CharSequence value, int properties, boolean inheritNamespaces);

    void delete();

    boolean isDeleted();

    void replace(NodeInfo[] replacement, boolean inherit);

    void replaceStringValue(CharSequence stringValue);

    void rename(NodeName newName, boolean inheritNamespaces);

    void removeTypeAnnotation();

    Builder newBuilder();

    void setTypeAnnotation(SchemaType type);
}
