// Stand-in for the engine class ItemMapper: only what this project calls.
package net.sf.saxon.expr;

public class ItemMapper {

    public static ItemMappingFunction of(ItemMappingFunction function) {
        return function;
    }
}
