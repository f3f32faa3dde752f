package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:annotation element in a schema document. Its content (xs:appinfo and xs:documentation)
 * carries no meaning for the schema processor, so it only needs to be checked.
 */

public class XSDAnnotation extends SchemaElement {

    /**
     * Validate the element: the only children allowed are xs:appinfo and xs:documentation
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp != 581 && fp != 590) { // xs:appinfo, xs:documentation
                illegalElement(child);
            }
        }
    }
}
