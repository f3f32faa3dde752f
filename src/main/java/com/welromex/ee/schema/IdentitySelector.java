package com.welromex.ee.schema;

/**
 * This class contains the information associated with a Selector in Identity
 * Constraints (key, keyref, unique).
 */

public class IdentitySelector extends FieldOrSelector {


    /**
     * This constructor creates a Selector
     *
     * @param xpath The XPath that identifies the node that the Constraint
     *              relates to
     */

    public IdentitySelector(String xpath) {
        // The XPath is stored unchanged and is not checked or compiled here.
        setXPath(xpath);
    }

}
