// Stand-in for the engine class ItemChecker: only what this project calls.
package net.sf.saxon.expr;

import java.util.function.Supplier;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.type.ItemType;

public class ItemChecker extends Expression {

    private final Expression base;
    private final ItemType requiredItemType;
    private final Supplier<RoleDiagnostic> role;

    public ItemChecker(Expression base, ItemType requiredItemType, Supplier<RoleDiagnostic> role) {
        this.base = base;
        this.requiredItemType = requiredItemType;
        this.role = role;
    }
}
