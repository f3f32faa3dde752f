// Stand-in for the engine class SchemaComponent: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.FunctionItem;

public interface SchemaComponent {

    default SchemaValidationStatus getValidationStatus() {
        return SchemaValidationStatus.VALIDATED;
    }

    default int getRedefinitionLevel() {
        return 0;
    }

    default FunctionItem getComponentAsFunction() {
        return null;
    }
}
