// Stand-in for the engine class IntPredicateProxy: only what this project calls.
package net.sf.saxon.z;

import java.util.function.IntPredicate;

public class IntPredicateProxy implements IntPredicate {

    private final IntPredicate predicate;

    private IntPredicateProxy(IntPredicate predicate) {
        this.predicate = predicate;
    }

    public static IntPredicateProxy of(IntPredicate predicate) {
        return new IntPredicateProxy(predicate);
    }

    @Override
    public boolean test(int value) {
        return predicate.test(value);
    }
}
