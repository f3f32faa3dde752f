/*
 * Registers the basic ixsl functions by name and arity, declaring each one's result and argument
 * types so that stylesheet calls can be resolved and type-checked. Most entries bind to Stub,
 * whose call always throws; only source and the three-argument schedule-action bind to classes
 * that do work here. Source returns the controller's global context value. ScheduleActionFn works
 * in two steps: makeFunctionCall wraps the action argument so it is not evaluated early, and call
 * loads any listed documents before lazily evaluating that action.
 */
package com.welromex.ee.extfn.js;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMapper;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Library of IXSL system functions supported in SaxonJS. Apart from ixsl:source and the three-argument
 * ixsl:schedule-action, these functions can be loaded and type-checked here but not executed.
 */
public class IXSLFunctionSet extends BuiltInFunctionSet {

    /**
     * Single shared instance; IXSL3FunctionSet imports its registrations, and IXSLScheduleAction
     * looks up schedule-action in it.
     */
    private static final IXSLFunctionSet THE_INSTANCE = new IXSLFunctionSet();

    public static IXSLFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private IXSLFunctionSet() {
        init();
    }

    private void init() {
        register("page", 0,
                 e -> e.populate(Stub::new, NodeKindType.DOCUMENT, ONE, 0x2200));

        // Executable here, as is the three-argument schedule-action. Every other registration uses
        // Stub and fails when called.
        register("source", 0,
                 e -> e.populate(Source::new, NodeKindType.DOCUMENT, OPT, 0x200));

        register("window", 0,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), ONE, 0x200));

        register("query-params", 0,
                 e -> e.populate(Stub::new, MapType.ANY_MAP_TYPE, ONE, 0x2200));

        register("event", 0,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), OPT, 0x2200));

        register("location", 0,
                 e -> e.populate(Stub::new, BuiltInAtomicType.STRING, ONE, 0x2200));

        register("style", 1,
                 e -> e.populate(Stub::new, MapType.ANY_MAP_TYPE, ONE, 0x2200)
                         .arg(0, AnyItemType.getInstance(), OPT, null));

        register("get", 2,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null));

        register("call", 3,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null)
                         .arg(2, ArrayItemType.ANY_ARRAY_TYPE, ONE, null));

        register("contains", 2,
                 e -> e.populate(Stub::new, BuiltInAtomicType.BOOLEAN, ONE, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null));

        register("eval", 1,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null));

        register("apply", 2,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, AnyItemType.getInstance(), ONE, null)
                         .arg(1, ArrayItemType.ANY_ARRAY_TYPE, ONE, null));

        // Argument 2 is the action. ScheduleActionFn.makeFunctionCall replaces it with a literal
        // holding the unevaluated expression, a single item that fits the item()* declaration.
        register("schedule-action", 3,
                 e -> e.populate(ScheduleActionFn::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, OPT, null)
                         .arg(2, AnyItemType.getInstance(), STAR, null));

        // IXSLScheduleAction chooses this four-argument form when http-request is present; it
        // binds to Stub, so such a call compiles but fails when evaluated.
        register("schedule-action", 4,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), STAR, 0x2200)
                         .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, OPT, null)
                         .arg(2, AnyItemType.getInstance(), STAR, null)
                         .arg(3, MapType.ANY_MAP_TYPE, OPT, null));

        register("set-attribute", 3,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, ONE, null)
                         .arg(2, AnyItemType.getInstance(), ONE, null));

        register("remove-attribute", 2,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyItemType.getInstance(), ONE, null));

        register("set-property", 3,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyItemType.getInstance(), OPT, null)
                         .arg(2, AnyItemType.getInstance(), ONE, null));

        register("remove-property", 2,
                 e -> e.populate(Stub::new, AnyItemType.getInstance(), OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, AnyItemType.INSTANCE, ONE, null));

        register("set-style", 3,
                 e -> e.populate(Stub::new, AnyItemType.INSTANCE, OPT, 0x7a04)
                         .arg(0, BuiltInAtomicType.STRING, ONE, null)
                         .arg(1, BuiltInAtomicType.STRING, OPT, null)
                         .arg(2, AnyItemType.INSTANCE, ONE, null));

    }

    /**
     * Get the namespace URI for functions in this function library
     *
     * @return the namespace URI for ixsl
     */

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.IXSL;
    }

    /**
     * Get the conventional prefix for this namespace
     * @return "ixsl"
     */

    @Override
    public String getConventionalPrefix() {
        return "ixsl";
    }

    /**
     * Stub class for functions that can be loaded and type-checked, but which are not actually executable
     */

    public static class Stub extends SystemFunction {

        /**
         * Invoke the function. This operation is not allowed.
         *
         * @throws net.sf.saxon.trans.XPathException
         *      always, since the function is available only in SaxonJS
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // The name comes from the registration entry, so a call to page fails with "ixsl:page
            // is available only in SaxonJS".
            throw new XPathException("ixsl:" + getDetails().name.getLocalPart() + " is available only in SaxonJS");
        }
    }

    public static class Source extends SystemFunction {

        /**
         * Invoke the function, returning the global context item of the transformation.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Takes no arguments; the result depends only on the controller of the running
            // transformation and is checked against the optional document-node result type
            // registered for source.
            return context.getController().getGlobalContextValue();
        }
    }

    public static class ScheduleActionFn extends SystemFunction {

        /**
         * Set by makeFunctionCall and read by call, so this instance must have had its call built
         * before it is invoked; it gives document-loading errors the position of the first
         * argument.
         */
        Location location;

        @Override
        public Expression makeFunctionCall(Expression... arguments) {
            // Copies the array so the caller's arguments are left unchanged when slot 2 is
            // replaced.
            Expression[] copiedArgs = Arrays.copyOf(arguments, arguments.length);
            // Wraps the action expression as an object inside a literal, so evaluating the
            // argument yields the expression itself rather than its result; call unwraps it and
            // runs it only after the documents have loaded.
            copiedArgs[2] = Literal.makeLiteral(new ObjectValue<>(arguments[2]));
            // Errors raised in the action keep the action's own location.
            ExpressionTool.copyLocationInfo(arguments[2], copiedArgs[2]);
            location = arguments[0].getLocation();
            return super.makeFunctionCall(copiedArgs);
        }

        @Override
        public Sequence call(final XPathContext context, Sequence[] arguments) throws XPathException {
            IntegerValue wait = (IntegerValue) arguments[0].head();
            // Null when argument 1 is the empty sequence, which IXSLScheduleAction supplies when
            // no document attribute is given; no loading is then done.
            StringValue documents = (StringValue) arguments[1].head();
            @SuppressWarnings("unchecked")
            ObjectValue<Expression> wrappedActionObject = (ObjectValue)arguments[2].head();
            // Recovers the expression wrapped by makeFunctionCall; the cast holds only for calls
            // built through that method.
            Expression action = wrappedActionObject.getObject();
            if (documents != null) {
                // Splits the value on whitespace, so "a.xml b.xml" yields two tokens and two
                // document loads.
                AtomicIterator tokenIter = new Whitespace.Tokenizer(documents.getUnicodeStringValue());
                // Relative URIs resolve against the static base URI of the retained static
                // context, which IXSLScheduleAction sets on the compiled call.
                String baseURI = getRetainedStaticContext().getStaticBaseUriString();
                PackageData pd = getRetainedStaticContext().getPackageData();
                final ParseOptions options = context.getConfiguration().getParseOptions();

                ItemMappingFunction mapper = ItemMapper.of(token ->
                        DocumentFn.makeDoc(token.getStringValue(), baseURI, pd, options, context, location, false)
                );
                // The configuration may run the loads on several threads; mapping only starts
                // them.
                SequenceIterator mapped = context.getConfiguration().getMultithreadedItemMappingIterator(tokenIter, mapper);
                try {
                    // Grounding forces every load to complete or fail before the action runs; the
                    // loaded documents themselves are not returned.
                    SequenceTool.toGroundedValue(mapped);
                } catch (UncheckedXPathException e) {
                    // The mapper's failures arrive wrapped in an unchecked exception, which is
                    // unwrapped so the caller sees an ordinary XPathException.
                    throw e.getXPathException();
                }
            }
            // The action runs with the caller's context, and its items are produced only as the
            // returned sequence is read.
            return new LazySequence(action.iterate(context));
        }

    }

}
