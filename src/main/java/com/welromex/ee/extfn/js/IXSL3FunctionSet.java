package com.welromex.ee.extfn.js;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Library of additional IXSL system functions supported in SaxonJS. It also includes all the
 * functions of {@link IXSLFunctionSet}.
 */

public class IXSL3FunctionSet extends BuiltInFunctionSet {

    /**
     * Built eagerly when the class loads. The constructor calls IXSLFunctionSet.getInstance(), so
     * that class is always initialised first.
     */
    private static final IXSL3FunctionSet THE_INSTANCE = new IXSL3FunctionSet();

    public static IXSL3FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private IXSL3FunctionSet() {
        init();
    }

    private void init() {
        // Imported first, so this set also offers every base function. Names that already exist
        // there ("get", "call", "apply", "eval", "set-property") gain an extra arity here, ending
        // in an options map; the base arities stay available.
        importFunctionSet(IXSLFunctionSet.getInstance());

        // Every function in this set is built with IXSLFunctionSet.Stub, so it can be bound and
        // type-checked here, but any call fails with "ixsl:<name> is available only in SaxonJS".
        register("abort-controller", 0,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200));

        // A second arity of the same name needs its own register call with its own argument list;
        // the zero-argument form above is unaffected.
        register("abort-controller", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, 0x6000, null));

        // "all", "all-settled" and "any" take their inputs as one array argument, not a sequence.
        register("all", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, 0x4000, null));

        register("all-settled", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, 0x4000, null));

        register("any", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, 0x4000, null));

        // Three-argument form of the imported two-argument "apply". The trailing map argument
        // carries different flags from the required ones before it.
        register("apply", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0xe000, 0x2200)
                         .arg(0, AnyItemType.getInstance(), 0x4000, null)
                         .arg(1, ArrayItemType.ANY_ARRAY_TYPE, 0x4000, null)
                         .arg(2, MapType.ANY_MAP_TYPE, 0x6000, null));

        // Four-argument form of the imported "call": target, member name, argument array, then an
        // options map.
        register("call", 4,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0xe000, 0x2200)
                         .arg(0, AnyItemType.getInstance(), 0x4000, null)
                         .arg(1, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(2, ArrayItemType.ANY_ARRAY_TYPE, 0x4000, null)
                         .arg(3, MapType.ANY_MAP_TYPE, 0x6000, null));

        // The second argument of "catch", "finally" and "then" is a function item, checked only as
        // some function, not against a particular signature.
        register("catch", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, AnyItemType.getInstance(), 0x4000, null)
                         .arg(1, AnyFunctionType.INSTANCE, 0x4000, null));

        register("doc", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null));

        // The second argument is any item. Its type is left open here, so only the first argument
        // is type-checked against a specific type.
        register("doc", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(1, AnyItemType.getInstance(), 0x6000, null));

        // Unlike most functions in this set, this one declares a boolean result, as does
        // "unparsed-text-fetched".
        register("doc-fetched", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, BuiltInAtomicType.BOOLEAN, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null));

        register("eval", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0xe000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(1, MapType.ANY_MAP_TYPE, 0x6000, null));

        register("finally", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, AnyItemType.getInstance(), 0x4000, null)
                         .arg(1, AnyFunctionType.INSTANCE, 0x4000, null));

        register("get", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0xe000, 0x2200)
                         .arg(0, AnyItemType.getInstance(), 0x4000, null)
                         .arg(1, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(2, MapType.ANY_MAP_TYPE, 0x6000, null));

        register("http-request", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, MapType.ANY_MAP_TYPE, 0x4000, null));

        register("http-request", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, MapType.ANY_MAP_TYPE, 0x4000, null)
                         .arg(1, AnyItemType.getInstance(), 0x6000, null));

        register("json-doc", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null));

        register("json-doc", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(1, MapType.ANY_MAP_TYPE, 0x6000, null));

        // AnyItemType.INSTANCE and AnyItemType.getInstance() are used interchangeably across these
        // registrations.
        register("json-doc", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(1, MapType.ANY_MAP_TYPE, 0x6000, null)
                         .arg(2, AnyItemType.INSTANCE, 0x6000, null));

        register("json-parse", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null));

        register("json-parse", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(1, MapType.ANY_MAP_TYPE, 0x6000, null));

        // The second argument is a function item; the three-argument form adds a trailing options
        // map.
        register("new", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(1, AnyFunctionType.INSTANCE, 0x4000, null));

        register("new", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(1, AnyFunctionType.INSTANCE, 0x4000, null)
                         .arg(2, MapType.ANY_MAP_TYPE, 0x6000, null));

        register("race", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, AnyFunctionType.INSTANCE, 0x4000, null));

        register("resolve", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, AnyItemType.INSTANCE, 0xe000, null));

        // Four-argument form of the imported "set-property". Its result and property flags match
        // the other setters in IXSLFunctionSet, not the rest of this set.
        register("set-property", 4,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x6000, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, 0x4000, null)
                         .arg(1, AnyItemType.INSTANCE, 0x6000, null)
                         .arg(2, AnyItemType.INSTANCE, 0x4000, null)
                         .arg(3, BuiltInAtomicType.BOOLEAN, 0x4000, null));

        register("sleep", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, 0x4000, null));

        register("then", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, AnyItemType.INSTANCE, 0x4000, null)
                         .arg(1, AnyFunctionType.INSTANCE, 0x4000, null));

        register("unparsed-text", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null));

        register("unparsed-text", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(1, BuiltInAtomicType.STRING, 0x6000, null));

        register("unparsed-text", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(1, BuiltInAtomicType.STRING, 0x6000, null)
                         .arg(2, AnyItemType.INSTANCE, 0x6000, null));

        // Only the one-argument form exists, unlike "unparsed-text" with arities 1 to 3.
        register("unparsed-text-fetched", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, BuiltInAtomicType.BOOLEAN, 0x4000, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, 0x6000, null));
    }

    /**
     * Get the namespace URI for functions in this function library
     *
     * @return the namespace URI for ixsl
     */

    @Override
    public NamespaceUri getNamespace() {
        // Shares the namespace of IXSLFunctionSet, so both sets resolve the same "ixsl" prefix.
        return NamespaceUri.IXSL;
    }

    /**
     * Get the conventional prefix for this namespace
     *
     * @return "ixsl"
     */

    @Override
    public String getConventionalPrefix() {
        return "ixsl";
    }

}
