/*
 * Registers this package's extension functions in the Saxon namespace, under the conventional
 * prefix "saxon", as a single shared function set. Each register call gives a name and arity, and
 * its lambda fills in the implementation constructor, the result type and cardinality, and each
 * argument's type, cardinality and empty-argument result. Registration runs in the private
 * constructor, so it happens once, when the class loads and builds the shared instance.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * Function set for the extension namespace in the professional edition: the extension functions of this
 * package, each arity registered separately. The enterprise set imports it and adds the schema-aware
 * functions.
 */
public class VendorFunctionSetPE extends BuiltInFunctionSet {

    /**
     * Built once when the class loads. All callers share this instance through getInstance().
     */
    private static final VendorFunctionSetPE INSTANCE = new VendorFunctionSetPE();

    public static VendorFunctionSetPE getInstance() {
        return INSTANCE;
    }

    private VendorFunctionSetPE() {
        // Filling the set here means no caller can obtain an empty set through getInstance().
        init();
    }

    private void init() {
        // The five sequence functions have the same signature: any sequence, then exactly one
        // function item. Passing EMPTY for the first argument gives an empty result when that
        // argument is empty, which the parse functions' own comment confirms. Passing null for the
        // function argument gives no such shortcut.
        register("items-from", 2,
                 e -> e.populate(Starting.ItemsFrom::new, AnyItemType.getInstance(), STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                    .arg(1, AnyFunctionType.INSTANCE, ONE, null));
        register("items-after", 2,
                 e -> e.populate(Starting.ItemsAfter::new, AnyItemType.getInstance(), STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                    .arg(1, AnyFunctionType.INSTANCE, ONE, null));
        register("items-until", 2,
                 e -> e.populate(Ending.ItemsUntil::new, AnyItemType.getInstance(), STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                    .arg(1, AnyFunctionType.INSTANCE, ONE, null));
        register("items-before", 2,
                 e -> e.populate(Ending.ItemsBefore::new, AnyItemType.getInstance(), STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                    .arg(1, AnyFunctionType.INSTANCE, ONE, null));
        // Unlike its neighbours, this one returns zero or more integers rather than items.
        register("index-where", 2,
                 e -> e.populate(IndexWhere::new, BuiltInAtomicType.INTEGER, STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                    .arg(1, AnyFunctionType.INSTANCE, ONE, null));
        // Exactly one element node is required and exactly one map is returned, so there is no
        // empty case.
        register("in-scope-namespaces", 1,
                 e -> e.populate(InScopeNamespacesFn::new, MapType.ANY_MAP_TYPE, ONE, 0)
                    .arg(0, NodeKindType.ELEMENT, ONE, null));
        // Both parsers return the document node, or nothing for an empty argument.
        register("parse", 1,
                 e -> e.populate(Parse::new, NodeKindType.DOCUMENT, OPT, 0)
                    .arg(0, BuiltInAtomicType.STRING, OPT, EMPTY));
        register("parse-html", 1,
                 e -> e.populate(ParseHtml::new, NodeKindType.DOCUMENT, OPT, 0)
                    .arg(0, BuiltInAtomicType.STRING, OPT, EMPTY));
    }

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.SAXON;
    }

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
}
