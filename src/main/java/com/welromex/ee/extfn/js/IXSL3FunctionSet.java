/*
 * Registers the extended set of ixsl functions. It copies in every registration of
 * IXSLFunctionSet, then adds further names and extra arities on top. Each function added here is
 * bound to IXSLFunctionSet.Stub, so a call compiles and type-checks against the declared types but
 * throws an XPathException when evaluated. The set is built once, in the private constructor of
 * the single static instance, and callers reach it through getInstance. getNamespace and
 * getConventionalPrefix return the same values as the imported set, so imported and added
 * functions share one ixsl namespace.
 */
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
     * Created when the class is initialised; since init runs from the constructor, every
     * registration below is complete before getInstance can return this object.
     */
    private static final IXSL3FunctionSet THE_INSTANCE = new IXSL3FunctionSet();

    public static IXSL3FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Private, so the registrations are made only once, for the shared instance.
     */
    private IXSL3FunctionSet() {
        init();
    }

    private void init() {
        // Imported first so that this set contains all of IXSLFunctionSet, including the
        // executable source and three-argument schedule-action. The registrations below add new
        // names such as then and sleep, and further arities for names already imported, for
        // example get with 3 arguments beside the imported get with 2.
        importFunctionSet(IXSLFunctionSet.getInstance());

        // Entries are keyed by local name and arity, so the 0- and 1-argument abort-controller
        // registrations are separate overloads, and a call with any other argument count finds no
        // entry here.
        register("abort-controller", 0,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200));

        register("abort-controller", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, OPT, null));

        // all, all-settled and any each take one array, whereas race below is declared with a
        // single function argument. Since none of these bodies runs here, the declared types alone
        // decide what the type checker accepts.
        register("all", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, ONE, null));

        register("all-settled", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, ONE, null));

        register("any", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, ArrayItemType.ANY_ARRAY_TYPE, ONE, null));

        // Extends the imported two-argument apply with an optional trailing map; call, eval and
        // get below follow the same pattern of one more optional map argument than their imported
        // forms.
        register("apply", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, ArrayItemType.ANY_ARRAY_TYPE, ONE, null)
                         .arg(2, MapType.ANY_MAP_TYPE, OPT, null));

        register("call", 4,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null)
                         .arg(2, ArrayItemType.ANY_ARRAY_TYPE, ONE, null)
                         .arg(3, MapType.ANY_MAP_TYPE, OPT, null));

        register("catch", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, AnyFunctionType.INSTANCE, ONE, null));

        // doc, json-doc and unparsed-text each have overloads that differ only by trailing
        // optional arguments; the first, string argument may be empty in every form.
        register("doc", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null));

        register("doc", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null)
                         .arg(1, AnyItemType.getInstance(), OPT, null));

        // doc-fetched and unparsed-text-fetched are the only registrations in this set declared to
        // return a boolean; all the others return item(), item()? or item()*, so uses of their
        // results are checked only loosely at compile time.
        register("doc-fetched", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, BuiltInAtomicType.BOOLEAN, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null));

        register("eval", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, MapType.ANY_MAP_TYPE, OPT, null));

        register("finally", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, AnyFunctionType.INSTANCE, ONE, null));

        register("get", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null)
                         .arg(2, MapType.ANY_MAP_TYPE, OPT, null));

        register("http-request", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, MapType.ANY_MAP_TYPE, ONE, null));

        register("http-request", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, MapType.ANY_MAP_TYPE, ONE, null)
                         .arg(1, AnyItemType.getInstance(), OPT, null));

        register("json-doc", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null));

        register("json-doc", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.getInstance(), ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null)
                         .arg(1, MapType.ANY_MAP_TYPE, OPT, null));

        register("json-doc", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null)
                         .arg(1, MapType.ANY_MAP_TYPE, OPT, null)
                         .arg(2, AnyItemType.INSTANCE, OPT, null));

        register("json-parse", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null));

        register("json-parse", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, MapType.ANY_MAP_TYPE, OPT, null));

        register("new", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyFunctionType.INSTANCE, ONE, null));

        register("new", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyFunctionType.INSTANCE, ONE, null)
                         .arg(2, MapType.ANY_MAP_TYPE, OPT, null));

        register("race", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, AnyFunctionType.INSTANCE, ONE, null));

        register("resolve", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, AnyItemType.INSTANCE, STAR, null));

        // Extends the imported three-argument set-property with a required boolean fourth
        // argument, and like it uses 0x7a04 where the other registrations here use 0x2200.
        register("set-property", 4,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyItemType.INSTANCE, OPT, null)
                         .arg(2, AnyItemType.INSTANCE, ONE, null)
                         .arg(3, BuiltInAtomicType.BOOLEAN, ONE, null));

        // The wait is a required single integer, so an empty argument is rejected by type checking
        // rather than reaching the stub's exception.
        register("sleep", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, ONE, null));

        register("then", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, AnyItemType.INSTANCE, ONE, null)
                         .arg(1, AnyFunctionType.INSTANCE, ONE, null));

        register("unparsed-text", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null));

        register("unparsed-text", 2,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null)
                         .arg(1, BuiltInAtomicType.STRING, OPT, null));

        register("unparsed-text", 3,
                 e -> e.populate(IXSLFunctionSet.Stub::new, AnyItemType.INSTANCE, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null)
                         .arg(1, BuiltInAtomicType.STRING, OPT, null)
                         .arg(2, AnyItemType.INSTANCE, OPT, null));

        register("unparsed-text-fetched", 1,
                 e -> e.populate(IXSLFunctionSet.Stub::new, BuiltInAtomicType.BOOLEAN, ONE, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, OPT, null));
    }

    /**
     * Get the namespace URI for functions in this function library
     *
     * @return the namespace URI for ixsl
     */

    @Override
    public NamespaceUri getNamespace() {
        // The same namespace as IXSLFunctionSet, so which arities exist depends only on which of
        // the two sets the caller registers.
        return NamespaceUri.IXSL;
    }

    /**
     * Get the conventional prefix for this namespace
     *
     * @return "ixsl"
     */

    @Override
    public String getConventionalPrefix() {
        // Matches the prefix Stub prints before the local name in its error message.
        return "ixsl";
    }

}
