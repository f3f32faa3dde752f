package com.welromex.ee.extfn.js;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A library of stub functions: functions whose signatures are known, so that a stylesheet calling
 * them can be compiled (for example to be exported and run where the functions are implemented),
 * but which have no implementation here and fail if they are called.
 *
 * <p>The signatures are read from a JSON array of objects, each giving the function's name as an
 * EQName and its arity, for example
 * <code>[{"name": "Q{http://example.com/geo}area", "arity": 2}]</code>.</p>
 */
public class StubFunctionLibrary implements FunctionLibrary {

    private final EnterpriseConfiguration config;
    private final Set<SymbolicName.F> functions = new HashSet<>();

    /**
     * Create an empty library of stub functions
     *
     * @param config the configuration
     */
    public StubFunctionLibrary(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Add the functions whose signatures are held in a JSON document
     *
     * @param jsonSignatures the JSON document: an array of objects with the members "name" (an
     *                       EQName) and "arity" (a non-negative integer)
     * @throws XPathException if the document cannot be read, is not JSON, or does not have this form
     */
    public void loadSignatures(StreamSource jsonSignatures) throws XPathException {
        Object parsed;
        try (Reader reader = openReader(jsonSignatures)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) >= 0; ) {
                text.append(buffer, 0, n);
            }
            ScriptEngine js = new ScriptEngineManager().getEngineByName("nashorn");
            parsed = ((Invocable) js).invokeMethod(js.eval("JSON"), "parse", text.toString());
        } catch (IOException | ScriptException | NoSuchMethodException e) {
            throw new XPathException("Cannot read stub function signatures from " + jsonSignatures.getSystemId() + ": " + e.getMessage());
        }
        if (!(parsed instanceof ScriptObjectMirror) || !((ScriptObjectMirror) parsed).isArray()) {
            throw new XPathException("Stub function signatures must be a JSON array");
        }
        for (Object entry : ((ScriptObjectMirror) parsed).values()) {
            Object name = entry instanceof ScriptObjectMirror ? ((ScriptObjectMirror) entry).get("name") : null;
            Object arity = entry instanceof ScriptObjectMirror ? ((ScriptObjectMirror) entry).get("arity") : null;
            if (!(name instanceof String) || !(arity instanceof Integer) || (Integer) arity < 0) {
                throw new XPathException("Each stub function signature must have a string name and a non-negative arity");
            }
            functions.add(new SymbolicName.F(StructuredQName.fromEQName((String) name), (Integer) arity));
        }
    }

    private static Reader openReader(StreamSource source) throws IOException {
        if (source.getReader() != null) {
            return source.getReader();
        }
        InputStream in = source.getInputStream();
        if (in == null) {
            if (source.getSystemId() == null) {
                throw new IOException("the source has no content and no system identifier");
            }
            in = new URL(source.getSystemId()).openStream();
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        return functions.contains(functionName);
    }

    /**
     * Bind a call on a stub function
     *
     * @return a call that fails when evaluated, or null if the library has no such function
     */
    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs,
                           Map<StructuredQName, Integer> keywords, StaticContext env, List<String> reasons) {
        if (!functions.contains(functionName)) {
            return null;
        }
        return new StubFunction(functionName, "it is a stub function, without an implementation").makeFunctionCall(staticArgs);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        return functions.contains(functionName) ? new StubFunction(functionName, "it is a stub function, without an implementation") : null;
    }

    @Override
    public FunctionLibrary copy() {
        StubFunctionLibrary lib = new StubFunctionLibrary(config);
        lib.functions.addAll(functions);
        return lib;
    }

    /**
     * A function that can be bound and type-checked, but fails when it is called
     */
    public static class StubFunction extends SystemFunction {

        private final StructuredQName name;
        private final String reason;

        /**
         * Create a stub function
         *
         * @param functionName the name and arity of the function
         * @param reason       why it cannot be called, for the error message
         */
        public StubFunction(SymbolicName.F functionName, String reason) {
            this.name = functionName.getComponentName();
            this.reason = reason;
            setArity(functionName.getArity());
        }

        @Override
        public StructuredQName getFunctionName() {
            return name;
        }

        /**
         * Invoke the function. This operation is not allowed.
         *
         * @throws XPathException always
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            throw new XPathException("Function " + name.getEQName() + "#" + getArity() + " cannot be called: " + reason);
        }
    }
}
