// Stand-in for the engine class MultipleNodeKindTest: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.type.Type;

public class MultipleNodeKindTest extends NodeTest {

    public static final MultipleNodeKindTest CHILD_NODE = new MultipleNodeKindTest(
            Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION);

    private final int[] kinds;

    public MultipleNodeKindTest(int... kinds) {
        this.kinds = kinds;
    }

    @Override
    public boolean matches(Item item) {
        if (item instanceof GNode) {
            int kind = ((GNode) item).getNodeKind();
            for (int k : kinds) {
                if (k == kind) {
                    return true;
                }
            }
        }
        return false;
    }
}
