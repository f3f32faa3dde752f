package com.welromex.ee.validate;

/**
 * Says how xsi:nil is treated on an element: allowed because the element declaration is nillable,
 * disallowed because it is not, or ignored when there is no element declaration.
 */

public enum Nillability {
    ALLOWED, DISALLOWED, IGNORED
}
