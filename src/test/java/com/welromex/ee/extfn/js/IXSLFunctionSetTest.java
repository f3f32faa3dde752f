/*
 * Tests the ixsl extension functions outside a browser. It covers a browser-only function refusing
 * to run, schedule-action loading documents before returning its action's value, and the
 * enterprise stylesheet package and style node factory registering the ixsl libraries and the
 * schedule-action instruction. The scheduleAction helper builds a real function call, gives it a
 * static base URI in a temporary directory and checks how the action argument gets wrapped. It
 * then invokes the function directly with those argument values.
 */
package com.welromex.ee.extfn.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.StylesheetPackageEE;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

class IXSLFunctionSetTest {

    @Test
    void browserOnlyFunctionsRefuseOutsideTheBrowser() {
        // The call gets a null context, so the refusal must come before any use of it. The message
        // must begin with the qualified function name followed by a space.
        XPathException e = assertThrows(XPathException.class,
                () -> IXSLFunctionSet.getInstance().makeFunction("window", 0).call(null, new Sequence[0]));
        assertTrue(e.getMessage().startsWith("ixsl:window "));
    }

    /**
     * Returns what schedule-action yields for the given document list, or for no documents when
     * documents is null. The action is the literal "done", so a successful call yields that
     * string.
     */
    private static Sequence scheduleAction(Path dir, String documents) throws XPathException {
        IXSLFunctionSet.ScheduleActionFn fn = assertInstanceOf(IXSLFunctionSet.ScheduleActionFn.class,
                IXSLFunctionSet.getInstance().makeFunction("schedule-action", 3));
        Expression action = Literal.makeLiteral(new StringValue("done"));
        // without a document attribute the documents argument is the empty sequence
        GroundedValue docs = documents == null ? EmptySequence.getInstance() : new StringValue(documents);
        // Building the call replaces the action argument: afterwards argument 2 is a literal
        // holding an ObjectValue around the original action expression, as the assertSame below
        // checks.
        SystemFunctionCall call = (SystemFunctionCall) fn.makeFunctionCall(
                Literal.makeLiteral(new Int64Value(0)), Literal.makeLiteral(docs), action);
        // The static base URI is the temporary directory, so names such as "a.xml" are resolved
        // inside it.
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setStaticBaseUriString(dir.toUri().toString());
        call.setRetainedStaticContext(rsc);
        ObjectValue<?> wrapped = (ObjectValue<?>) ((Literal) call.getArg(2)).getGroundedValue();
        assertSame(action, wrapped.getObject());
        // The function is called directly with argument values rather than by evaluating the call
        // expression. The wrapped ObjectValue is passed just as it sits in the call.
        XPathContext context = new Controller(new Configuration()).newXPathContext();
        return fn.call(context, new Sequence[]{new Int64Value(0), docs, wrapped});
    }

    @Test
    void scheduleActionLoadsDocumentsThenRunsAction(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.xml"), "<a/>");
        Files.writeString(dir.resolve("b.xml"), "<b/>");
        // The list " a.xml\nb.xml " has surrounding spaces and a newline as separator. Both files
        // must load before the action's value comes back.
        assertEquals("done", scheduleAction(dir, " a.xml\nb.xml ").head().getStringValue());
        // With no documents the action still runs and gives the same result.
        assertEquals("done", scheduleAction(dir, null).head().getStringValue());
    }

    @Test
    void scheduleActionReportsMissingDocumentAsXPathException(@TempDir Path dir) {
        // A name that resolves to no file must surface as an XPathException, not as an I/O or
        // unchecked exception.
        assertThrows(XPathException.class, () -> scheduleAction(dir, "missing.xml"));
    }

    @Test
    void packageAndStyleNodeFactoryRegisterTheIxslFunctionsAndScheduleAction() {
        EnterpriseConfiguration config = (EnterpriseConfiguration) new Processor(true).getUnderlyingConfiguration();
        // unlicensed, the engine gets the plain package; the enterprise package registers the sets
        assertEquals(StylesheetPackage.class, config.makeStylesheetPackage().getClass());
        // Separate lists let the test tell which library each function went into.
        FunctionLibraryList ixsl = new FunctionLibraryList();
        FunctionLibraryList ixsl3 = new FunctionLibraryList();
        // The anonymous subclass's initializer fills both lists as soon as the package is built;
        // the package object itself is then dropped.
        new StylesheetPackageEE(config) {
            {
                addIxslFunctionLibrary(ixsl);
                addIxsl3FunctionLibrary(ixsl3);
            }
        };
        // get with three arguments is expected only in the list filled by addIxsl3FunctionLibrary,
        // while page with no arguments is in the plain list. The same 31 is passed to every check.
        SymbolicName.F get3 = new SymbolicName.F(new StructuredQName("ixsl", NamespaceUri.IXSL, "get"), 3);
        assertFalse(ixsl.isAvailable(get3, null, 31));
        assertTrue(ixsl3.isAvailable(get3, null, 31));
        assertTrue(ixsl.isAvailable(new SymbolicName.F(new StructuredQName("ixsl", NamespaceUri.IXSL, "page"), 0), null, 31));
        // The factory built on a bare Compilation must map ixsl:schedule-action to an
        // IXSLScheduleAction element.
        assertInstanceOf(IXSLScheduleAction.class,
                config.makeStyleNodeFactory(new Compilation()).newExtensionElement(NamespaceUri.IXSL, "schedule-action"));
    }
}
