/*
 * Sets up one shared Nashorn engine that loads a SaxonJS release build and the JSTestDriver
 * script, then uses the inherited run() to drive a transformation. The engine and driver live in
 * static fields of RunJSTransform, so only the first construction in a JVM loads scripts. When an
 * initial function was set, the result is read back as typed items through the driver; otherwise
 * the raw principal result becomes one string atom.
 */
package com.welromex.js;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

/**
 * Runs a transformation under Nashorn using the SaxonJS 2.0 release build
 * and the JSTestDriver script.
 */
public class RunJS2Transform extends RunJSTransform {


    public RunJS2Transform(String jsbase) throws ScriptException {
        super(jsbase);
    }

    public static void main(String[] args) throws Exception {
        // Arguments are the stylesheet file, the source file and an optional base directory, which
        // defaults to the working directory.
        String jsbase = (args.length > 2) ? args[2] : System.getProperty("user.dir");
        RunJS2Transform t = new RunJS2Transform(jsbase);
        t.setStylesheetFileName(args[0]);
        t.setSourceFileName(args[1]);
        t.run();
       }


    @Override
    public void init(String jsbase) throws ScriptException {
        // Because invocable is a static field shared with RunJSTransform and RunNodeJSTransform,
        // whichever class is constructed first decides which scripts are loaded, and a later
        // jsbase is ignored.
        if (invocable == null) {
            if (jsbase == null) {
                jsbase = System.getProperty("user.dir");
            }
            final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            if (engine == null) {
                throw new RuntimeException("No nashorn");
            }
            //Load dependencies
            jsbase = jsbase.replaceAll("\\\\", "/"); // for Windows
            JSHelper.jsBase =  "file://"+jsbase+"/src/js/src/";

            engine.eval("load('"+jsbase+"/releases/js/2.0/nashorn/SaxonJS.min.js');");

            // bind the SaxonJS name to the platform entry point
            engine.eval("var SaxonJS = HostPlatform['entryPoint']");

            // The driver loads after SaxonJS is bound, so that global exists when the driver
            // script runs.
            engine.eval("load('"+jsbase+"/src/js/nashorn/JSTestDriver.js');");

            invocable = (Invocable) engine;
            try {
                driver = (JSObject) engine.eval("JSTestDriver");
                invocable.invokeMethod(driver, "reset");
                invocable.invokeMethod(driver, "setJSBase", "file://" + jsbase + "/src/js/src/");
            } catch (NoSuchMethodException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public XdmValue deliverPrincipalResult(Object principalResult, boolean nativeResult, ScriptObjectMirror options) {
        // nativeResult is true only when run() set an initial function.
        if (nativeResult) {
            try {
                return super.getPrincipalResult(options);
            } catch (XPathException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            // Every other result is logged and wrapped as an xs:string, whatever its script type.
            System.err.println("Result: " + principalResult);
            // return atomic value of string coercion
            return new XdmAtomicValue(principalResult.toString());
        }
    }

}
