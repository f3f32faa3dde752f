package com.welromex.ee.config;

import net.sf.saxon.expr.instruct.SlotManager;

/**
 * The slot manager that a licensed Enterprise Edition configuration gives to compiled code, to
 * allocate the slots of local variables in stack frames. It allocates slots as the base slot
 * manager does.
 */
public class SlotManagerEE extends SlotManager {
}
