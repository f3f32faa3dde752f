// Stand-in for the engine class SchemaComponent: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public interface SchemaComponent {

    default SchemaValidationStatus getValidationStatus() {
        return SchemaValidationStatus.VALIDATED;
    }

    default int getRedefinitionLevel() {
        return 0;
    }

    /**
     * Throws here; Saxon returns a function describing the component.
     */
    default FunctionItem getComponentAsFunction() {
        throw new UncheckedXPathException(new XPathException("Built-in types are described as schema components by the host engine"));
    }
}
