// Stand-in for the engine class ValidationParams: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {
}
