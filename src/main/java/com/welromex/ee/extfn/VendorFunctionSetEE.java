/*
 * Holds the single registry of extension functions in the Saxon namespace, used with the saxon
 * prefix. It starts from the functions imported from VendorFunctionSetPE and adds schema-aware
 * ones. Each register call binds a local name and an arity to an implementing class, a result type
 * with its cardinality, and the types and cardinalities of its arguments. The private constructor
 * runs init once, so the set is complete before getInstance can return it.
 */
package com.welromex.ee.extfn;

import com.welromex.functions.extfn.VendorFunctionSetPE;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.type.gnode.NodeKindType;

public class VendorFunctionSetEE extends BuiltInFunctionSet {

    private static final VendorFunctionSetEE INSTANCE = new VendorFunctionSetEE();

    public static VendorFunctionSetEE getInstance() {
        return INSTANCE;
    }

    private VendorFunctionSetEE() {
        init();
    }

    private void init() {
        // Importing first means the registrations below are added on top of the imported
        // functions.
        importFunctionSet(VendorFunctionSetPE.getInstance());
        register("schema", 0,
                 e -> e.populate(SchemaFn::new, AnyFunctionType.INSTANCE, OPT, 0));
        register("schema", 2,
                 e -> e.populate(SchemaFn::new, AnyFunctionType.INSTANCE, OPT, 0)
                    .arg(0, BuiltInAtomicType.STRING, ONE, null)
                    .arg(1, BuiltInAtomicType.QNAME, ONE, null));
        register("stream", 1,
                 e -> e.populate(StreamFn::new, AnyItemType.getInstance(), STAR, 0)
                    .arg(0, AnyItemType.getInstance(), STAR, EMPTY));
        // The three validate arities share ValidateFn, which reads the options and parameter maps
        // only when a call supplies the second and third arguments.
        register("validate", 1,
                 e -> e.populate(ValidateFn::new, MapType.ANY_MAP_TYPE, OPT, 0)
                    .arg(0, AnyXNodeType.getInstance(), OPT, null));
        register("validate", 2,
                 e -> e.populate(ValidateFn::new, MapType.ANY_MAP_TYPE, OPT, 0)
                    .arg(0,AnyXNodeType.getInstance(), OPT, EMPTY)
                    .arg(1,MapType.ANY_MAP_TYPE, ONE, null));
        register("validate", 3,
                 e -> e.populate(ValidateFn::new, MapType.ANY_MAP_TYPE, OPT, 0)
                    .arg(0, AnyXNodeType.getInstance(), OPT, EMPTY)
                    .arg(1, MapType.ANY_MAP_TYPE, ONE, null)
                    .arg(2, MapType.ANY_MAP_TYPE, ONE, null));
        // The declared result type matches the component function that SchemaTypeFn returns.
        register("type", 1,
                 e -> e.populate(SchemaTypeFn::new, SpecificFunctionType.COMPONENT_FUNCTION_TYPE, OPT, 0)
                    .arg(0, AnyItemType.getInstance(), OPT, null));
        register("compile-XPath", 3,
                 e -> e.populate(CompileXPath::new, AnyItemType.getInstance(), ONE, 512)
                    .arg(0, BuiltInAtomicType.STRING, ONE, EMPTY)
                    .arg(1, AnyItemType.getInstance(), OPT, null)
                    .arg(2, AnyItemType.getInstance(), OPT, null));
        // Both marshal-type and parse-sequence-type are created with CompileXPath::new, the same
        // class used for compile-XPath, and with the same 512 value.
        register("marshal-type", 1,
                 e -> e.populate(CompileXPath::new, MapType.ANY_MAP_TYPE, ONE, 512)
                    .arg(0, BuiltInAtomicType.STRING, ONE, EMPTY));
        register("parse-sequence-type", 3,
                 e -> e.populate(CompileXPath::new, MapType.ANY_MAP_TYPE, ONE, 512)
                    .arg(0, BuiltInAtomicType.STRING, ONE, EMPTY)
                    .arg(1, NodeKindType.ELEMENT, ONE, EMPTY)
                    .arg(2, BuiltInAtomicType.STRING, OPT, null));
    }

    @Override
    public NamespaceUri getNamespace() {
        // Functions are resolved by this namespace; the prefix below is only the conventional one.
        return NamespaceUri.SAXON;
    }

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }

}
