// Stand-in for the engine class AxisInfo: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public final class AxisInfo {

    public static final int ANCESTOR = 0;
    public static final int ANCESTOR_OR_SELF = 1;
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int DESCENDANT = 4;
    public static final int DESCENDANT_OR_SELF = 5;
    public static final int FOLLOWING = 6;
    public static final int FOLLOWING_SIBLING = 7;
    public static final int NAMESPACE = 8;
    public static final int PARENT = 9;
    public static final int PRECEDING = 10;
    public static final int PRECEDING_SIBLING = 11;
    public static final int SELF = 12;

    public static final String[] axisName = {
            "ancestor", "ancestor-or-self", "attribute", "child", "descendant", "descendant-or-self",
            "following", "following-sibling", "namespace", "parent", "preceding", "preceding-sibling", "self",
            "following-or-self", "following-sibling-or-self", "preceding-or-self", "preceding-sibling-or-self"};

    public static final boolean[] isSubtreeAxis = {
            false, false, true, true, true, true, false, false, true, false, false, false, true,
            false, false, false, false};

    private AxisInfo() {
    }

    public static boolean isAlwaysEmpty(int axis, int nodeKind) {
        boolean leaf = nodeKind == Type.ATTRIBUTE || nodeKind == Type.TEXT || nodeKind == Type.PROCESSING_INSTRUCTION || nodeKind == Type.COMMENT || nodeKind == Type.NAMESPACE;
        switch (axis) {
            case ATTRIBUTE:
            case NAMESPACE:
                return nodeKind != Type.ELEMENT;
            case CHILD:
            case DESCENDANT:
                return leaf;
            case FOLLOWING_SIBLING:
            case PRECEDING_SIBLING:
                return nodeKind == Type.DOCUMENT || nodeKind == Type.ATTRIBUTE || nodeKind == Type.NAMESPACE;
            case ANCESTOR:
            case PARENT:
            case FOLLOWING:
            case PRECEDING:
                return nodeKind == Type.DOCUMENT;
            default:
                return false;
        }
    }

    public static final boolean[] isForwards = {
            false, false, true, true, true, true, true, true, true, false, false, false, true,
            true, true, false, false};

    public static int getAxisNumber(String name) throws XPathException {
        for (int i = 0; i < axisName.length; i++) {
            if (axisName[i].equals(name)) {
                return i;
            }
        }
        throw new XPathException("Unknown axis name: " + name);
    }

    public static final short[] principalNodeType = {
            1, 1, 2, 1, 1, 1, 1, 1, 13, 1, 1, 1, 1, 1, 1, 1, 1};
}
