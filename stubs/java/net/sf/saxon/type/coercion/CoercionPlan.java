// Stand-in for the engine class CoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;

public abstract class CoercionPlan {

    public GroundedValue coerceItem(Item item, ItemType requiredType, CoercionRequest request) throws XPathException {
        if (requiredType.matches(item)) {
            return item;
        }
        if (item instanceof AtomicValue && requiredType instanceof AtomicType) {
            return Converter.convert((AtomicValue) item, (AtomicType) requiredType,
                                     request.getConfiguration().getConversionRules());
        }
        throw new XPathException(request.getRoleSupplier().get().composeErrorMessage(requiredType, item, null),
                                 "XPTY0004", request.getLocation()).asTypeError();
    }
}
