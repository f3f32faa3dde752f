// Stand-in for the engine class NodePredicateLambda: only what this project calls.
package net.sf.saxon.pattern;

import java.util.function.Predicate;
import net.sf.saxon.om.GNode;
import net.sf.saxon.pattern.nodetest.NodePredicate;

public class NodePredicateLambda implements NodePredicate {

    private final Predicate<GNode> lambda;

    private NodePredicateLambda(Predicate<GNode> lambda) {
        this.lambda = lambda;
    }

    public static NodePredicateLambda of(Predicate<GNode> lambda) {
        return new NodePredicateLambda(lambda);
    }

    @Override
    public boolean test(GNode node) {
        return lambda.test(node);
    }
}
