// Stand-in for the engine class AbsolutePath: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.type.Type;

public class AbsolutePath {

    private final Deque<String> steps;

    private AbsolutePath(Deque<String> steps) {
        this.steps = steps;
    }

    public static AbsolutePath pathToNode(NodeInfo node) {
        Deque<String> steps = new ArrayDeque<>();
        for (NodeInfo n = node; n != null && n.getParent() != null; n = n.getParent()) {
            String name = "Q{" + n.getNamespaceUri() + "}" + n.getLocalPart();
            switch (n.getNodeKind()) {
                case Type.ELEMENT:
                    int position = 1;
                    SequenceIterator preceding = n.iteratePrecedingSiblingAxis(null);
                    for (Item sibling; (sibling = preceding.next()) != null; ) {
                        NodeInfo s = (NodeInfo) sibling;
                        if (s.getNodeKind() == Type.ELEMENT && s.getLocalPart().equals(n.getLocalPart())
                                && s.getNamespaceUri().equals(n.getNamespaceUri())) {
                            position++;
                        }
                    }
                    steps.push(name + "[" + position + "]");
                    break;
                case Type.ATTRIBUTE:
                    steps.push("@" + name);
                    break;
                case Type.TEXT:
                    steps.push("text()");
                    break;
                default:
                    steps.push("node()");
            }
        }
        return new AbsolutePath(steps);
    }

    public String getPathUsingUris() {
        return steps.isEmpty() ? "/" : "/" + String.join("/", steps);
    }
}
