/*
 * Drives an XSLT transformation written in JavaScript from Java. init loads the scripts into one
 * Nashorn engine. The setters collect the stylesheet, the source, the entry point, parameters,
 * resources and collections, and run() passes them to the JSTestDriver object before calling its
 * transform function. The engine and driver are static, so all instances in a JVM share them and
 * only the first construction loads scripts. Results are either rebuilt as Saxon atomic values
 * from type and string pairs, or handled by a subclass override of deliverPrincipalResult. Script
 * errors that carry an XSLT error code become a SaxonApiException with that code and a location.
 */
package com.welromex.js;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Runs a transformation under Nashorn by loading the JavaScript sources
 * and driving them through the JSTestDriver script.
 */
public class RunJSTransform {

    private final static boolean TRACING = false;

    /**
     * Shared by every instance and subclass; init sets it once, and each invokeMethod call targets
     * it.
     */
    protected static JSObject driver;

    private String stylesheetFileName;
    private String sourceFileName;
    private String sourceContent;
    private String sourceBaseUri;
    private String initialTemplateName;
    private String initialModeName;
    private String initialFunctionName;
    /**
     * run() passes each URI to the driver's setRedirection together with the file's absolute path.
     */
    private final Map<String, File> resources = new HashMap<>();
    /**
     * run() adds one entry per result document the script reports; setResultDocumentLocation
     * replaces the map, so a caller's map receives those entries.
     */
    private Map<String, String> resultDocumentLocation = new HashMap<>();
    private final Map<String, XdmValue> globalParams = new HashMap<>();
    /**
     * Holds one XdmValue per function argument, and each may contain several items; run() iterates
     * it whenever initialFunctionName is set.
     */
    private List<XdmValue> initialFunctionArgs;
    /**
     * When null, run() sends no collection calls at all.
     */
    private Map<String, List<String>> collections;
    /**
     * A non-null value marks the engine as loaded, which is the check that makes init run once per
     * JVM.
     */
    protected static Invocable invocable;

    public static void main(String[] args) throws Exception {
        String jsbase = (args.length > 2) ? args[2] : System.getProperty("user.dir");
        RunJSTransform t = new RunJSTransform(jsbase);
        t.setStylesheetFileName(args[0]);
        t.setSourceFileName(args[1]);
        t.run();
       }

    public RunJSTransform(String jsbase) throws ScriptException {
        // Calls the overridable init from the constructor, so a subclass's init runs before that
        // subclass's constructor body.
        init(jsbase);
    }

    public void init(String jsbase) throws ScriptException {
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
            // Here the script sources sit directly under jsbase, while the subclasses look under
            // src/js.
            JSHelper.jsBase =  "file://"+jsbase+"/src/";
            
            // Each load evaluates a script in the same global scope, in this order, so later
            // scripts can see globals defined by earlier ones.
            engine.eval("load('"+jsbase+"/nashorn/JSTestDriver.js');");
            engine.eval("load('"+jsbase+"/src/showval.js');");
            engine.eval("load('"+jsbase+"/src/Atomic.js');");
            engine.eval("load('"+jsbase+"/src/Compare.js');");
            engine.eval("load('"+jsbase+"/src/nsnode.js');");
            engine.eval("load('"+jsbase+"/src/domutils.js');");
            engine.eval("load('"+jsbase+"/src/HashTrie.js');");
            engine.eval("load('"+jsbase+"/src/axis.js');");
            engine.eval("load('"+jsbase+"/src/xerror.js');");
            engine.eval("load('"+jsbase+"/src/Expr.js');");
            engine.eval("load('"+jsbase+"/src/mode.js');");
            engine.eval("load('"+jsbase+"/src/Iter.js');");
            engine.eval("load('"+jsbase+"/src/pattern.js');");
            engine.eval("load('"+jsbase+"/src/regex.js');");
            engine.eval("load('"+jsbase+"/src/CoreFn.js');");
            engine.eval("load('"+jsbase+"/src/ExtraFn.js');");
            engine.eval("load('"+jsbase+"/src/Calculate.js');");
            engine.eval("load('"+jsbase+"/src/Numberer.js');");
            engine.eval("load('"+jsbase+"/src/lib/Big.js');");
            engine.eval("load('"+jsbase+"/src/opt/ConvertJson.js');");
            engine.eval("load('"+jsbase+"/src/opt/Accum.js');");
            engine.eval("load('"+jsbase+"/src/opt/Merge.js');");
            engine.eval("load('"+jsbase+"/nashorn/xmldom/sax.js');");
            engine.eval("load('"+jsbase+"/nashorn/xmldom/dom.js');");
            engine.eval("load('"+jsbase+"/nashorn/xmldom/dom-parser.js');");
            engine.eval("load('"+jsbase+"/nashorn/xmldom/sax2.js');");
            engine.eval("load('"+jsbase+"/src/lib/xpath/XPathJS.js');");
            engine.eval("load('"+jsbase+"/src/transform.js');");

            invocable = (Invocable) engine;
            try {
                driver = (JSObject) engine.eval("JSTestDriver");
                invocable.invokeMethod(driver, "reset");
                invocable.invokeMethod(driver, "setJSBase", "file://" + jsbase + "/src/");
            } catch (NoSuchMethodException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A second call with the same URI replaces the earlier file.
     */
    public void addResource(String uri, File file) {
        System.err.println("Add resource " + uri + " -> " + file);
        this.resources.put(uri, file);
    }

    public void setStylesheetFileName(String fileName) {
        stylesheetFileName = fileName;
    }

    public void setSourceFileName(String fileName) {
        sourceFileName = fileName;
    }

    public void setSourceContent(String content, String baseURI) {
        this.sourceContent = content;
        this.sourceBaseUri = baseURI;
    }

    public void setInitialTemplateName(String name) {
        initialTemplateName = name;
    }

    public void setInitialModeName(String name) {
        // The EQName of the XSLT unnamed mode is sent as the token #unnamed, and every other name
        // is sent unchanged.
        if ("Q{http://www.w3.org/1999/XSL/Transform}unnamed".equals(name))
            initialModeName = "#unnamed";
        else
            initialModeName = name;
    }

    public void setParameter(String name, XdmValue value) {
        System.err.println("Set param " + name + " := " + value);
        globalParams.put(name, value);
    }

    public void setInitialFunctionDetails(QName initialFunctionName,
                                          List<XdmValue> initialFunctionArgs) {
        // Stored in EQName form, Q{uri}local, which is the string passed to setInitialFunction.
        this.initialFunctionName = initialFunctionName.getEQName();
        this.initialFunctionArgs = initialFunctionArgs;
    }

    public void setResultDocumentLocation(Map<String, String> map) {
        // Replaces the default map, so the caller's own map object is the one that run() fills
        // with result locations.
        resultDocumentLocation = map;
    }

    public Map<String, List<String>> getCollections() {
        return collections;
    }

    public void setCollections(Map<String, List<String>> collections) {
        this.collections = collections;
    }

    public XdmValue run() throws SaxonApiException {
        
        try {
            boolean nativeResult = false;
            
            // reset is called before any option is set for this run.
            invocable.invokeMethod(driver, "reset");
            // A fresh script object collects all options; after transform, the same object is read
            // for resultDocuments and passed on to result delivery.
            ScriptObjectMirror options = (ScriptObjectMirror) ((ScriptEngine)invocable).eval("new Object()");

            for (Map.Entry<String, XdmValue> entry : globalParams.entrySet()) {
                // Only single atomic values pass; a node or a sequence of several atomics is
                // rejected with IllegalArgumentException.
                if (!(entry.getValue() instanceof XdmAtomicValue)) {
                    throw new IllegalArgumentException("parameter value must be an atomic value");
                }
                XdmItem value = (XdmItem)entry.getValue();

                // Sends the name, the lexical form and the primitive type name, so a derived type
                // such as xs:integer travels under its primitive, xs:decimal.
                invocable.invokeMethod(driver, "setParameter", options, entry.getKey(), value.getStringValue(), ((AtomicValue) value.getUnderlyingValue()).getPrimitiveType().getName(), "global");
                
            }
            if (initialFunctionName != null) {
                nativeResult = true;
                invocable.invokeMethod(driver, "setInitialFunction", options, initialFunctionName);
                int argNr = 0;
                // Items are numbered from 0 within each argument; for example, arguments (1,
                // ("a","b")) give the calls (0,0,"1"), (1,0,"a") and (1,1,"b").
                for (XdmValue arg : initialFunctionArgs) {
                    int index = 0;
                    for (XdmItem item : arg) {
                        if (!(item instanceof XdmAtomicValue)) {
                            throw new IllegalArgumentException("function parameter value must be an atomic value");
                        }
                        XdmAtomicValue value = (XdmAtomicValue)item;
                        String stringValue;
                        // A QName is sent as Q{uri}local so that its namespace survives, since its
                        // plain string value carries only a prefix.
                        if (value.getPrimitiveTypeName().getLocalName().equals("QName")) {
                            QName qVal = value.getQNameValue();
                            stringValue = qVal.getEQName();
                        } else {
                            stringValue = value.getStringValue();
                        }
                        // Unlike global parameters, function arguments carry their exact item type
                        // name, not the primitive one.
                        invocable.invokeMethod(driver, "setFunctionArg", options, argNr, index++, stringValue, value.getUnderlyingValue().getItemType().getName());
                    }
                    argNr++;
                }
            }

            for (Map.Entry<String, File> entry : resources.entrySet()) {
               invocable.invokeMethod(driver, "setRedirection", entry.getKey(), entry.getValue().getAbsolutePath());
            }

            if (collections != null) {
                for (Map.Entry<String, List<String>> entry : collections.entrySet()) {
                    String uri = entry.getKey();
                    // Each listed URI is cleared before its entries are added.
                    invocable.invokeMethod(driver, "clearCollection", uri);
                    for(String content : entry.getValue()) {
                        invocable.invokeMethod(driver, "addCollectionEntry", uri, content);
                    }
                    if (entry.getValue().isEmpty()) {
                        // An empty list is sent as a single null entry rather than no entry at
                        // all.
                        invocable.invokeMethod(driver, "addCollectionEntry", uri,null);
                    }
                }
            }
            
            options.put("stylesheetFileName", stylesheetFileName);
            if( sourceFileName != null) {
                options.put("sourceFileName", sourceFileName);
                // A relative file name is resolved against the working directory to form a file:
                // URI.
                options.put("sourceLocation", (new File(sourceFileName)).toURI().toString() );
            }
            if( sourceContent != null) {
                options.put("sourceText", sourceContent);
                // When both a file name and text are given, both are sent, and the text's base URI
                // overwrites sourceLocation.
                options.put("sourceLocation", sourceBaseUri);
            }
            if( initialTemplateName != null ) {
                options.put("initialTemplate", initialTemplateName);
            }
            if( initialModeName != null ) {
                options.put("initialMode", initialModeName);
            }

            Object principalResult = invocable.invokeMethod(driver, "transform", options);
            ScriptObjectMirror results = (ScriptObjectMirror) options.getMember("resultDocuments");
            for (Map.Entry<String, Object> e: results.entrySet()) {
                resultDocumentLocation.put(e.getKey(), e.getValue().toString());
            }

            // Subclasses override this method to decide how the result is turned into an XdmValue.
            return deliverPrincipalResult(principalResult, nativeResult, options);
        } catch (ScriptException scrEx) {
            if (scrEx.getCause() instanceof NashornException) {
                try {
                    // getEcmaError returns the value the script threw, which carries fields such
                    // as code, message and xsltLineNr.
                    Object errorObject = ((NashornException)scrEx.getCause()).getEcmaError();
                    String message = scrEx.getMessage();
                    String code = null;
                    Location loc = Loc.NONE;

                    if (errorObject instanceof ScriptObjectMirror) {
                        ScriptObjectMirror eo = (ScriptObjectMirror) errorObject;
                        code = errInfo(eo, "code");
                        message = errInfo(eo, "message");
                        String lineNr = errInfo(eo, "xsltLineNr");
                        String module = errInfo(eo, "xsltModule");
                        String compiledLineNr = errInfo(eo, "compiledLineNr");
                        // For example, module m.xsl with compiledLineNr 40 becomes "m.xsl
                        // [sef#40]".
                        if (module != null && compiledLineNr != null) {
                            module = module + " [sef#" + compiledLineNr + "]";
                        }
                        if (module != null && lineNr != null) {
                            // A location is built only when both module and line are known; column
                            // -1 marks it as unknown. A non-numeric line number throws, and the
                            // catch below handles it.
                            loc = new Loc(module, Integer.parseInt(lineNr), -1);
                        }
                    }

                    if (code != null) {
                        XPathException err = new XPathException(message, code, loc);
                        // A code in Q{uri}local form also gets a structured code QName; other
                        // codes are kept as plain strings.
                        if (code.charAt(0) == 'Q' && code.charAt(1) == '{') {
                            StructuredQName sqcode = StructuredQName.fromEQName(code);
                            err.setErrorCodeQName(sqcode);
                        }
                        (new StandardErrorListener()).fatalError(err);
                        throw new SaxonApiException(err);
                    } else {
                        System.err.println(message);
                        String jsStackTrace = NashornException.getScriptStackString(scrEx.getCause());
                        System.err.println(jsStackTrace);
                    }
                } catch (Exception e) {
                  // The catch-all also catches the SaxonApiException thrown just above, so that
                  // exception is rethrown here; any other decoding failure prints the original
                  // trace and falls through.
                  if (e instanceof SaxonApiException) {
                      throw (SaxonApiException)e;
                  } else {
                      scrEx.printStackTrace();
                  }
                }

            } else {

                scrEx.printStackTrace();
            }
            // Every script error that was not already rethrown ends here, wrapped around the
            // original ScriptException.
            throw new SaxonApiException(scrEx);

        } catch (NoSuchMethodException nsm){
            // A missing driver function is only printed, and run() then returns null.
            nsm.printStackTrace();
        }
        return null;
    }

    /**
     * The base version always returns typed items, whatever the value of nativeResult.
     */
    public XdmValue deliverPrincipalResult(Object principalResult, boolean nativeResult, ScriptObjectMirror options) {
        try {
            return getPrincipalResult(options);
        } catch (XPathException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The driver fills the two Java lists in parallel, one type name and one string value per
     * item. If the call raises a script error, it is thrown as an XPathException.
     */
    public XdmValue getPrincipalResult(ScriptObjectMirror options)
    throws XPathException {
        List<String> types = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        try {
            invocable.invokeMethod(driver, "getPrincipalResult", options, types, values);
        } catch (ScriptException e) {
            throw new XPathException(e);
        } catch (NoSuchMethodException e) {
            // A missing driver function leaves both lists empty, which gives an empty sequence.
            e.printStackTrace();
        }
        return makeXdmValue(types, values);
    }

    /**
     * Rebuilds each item by casting its string to the built-in type named by its local name under
     * the default rules. For example, ("integer","42") gives xs:integer 42. QName is handled
     * apart, because it cannot be cast from a plain string, and is read from EQName form instead.
     * Invalid lexical forms throw a ValidationException, which is an XPathException.
     */
    private static XdmValue makeXdmValue(List<String> types, List<String> values) throws XPathException {
        List<Item> result = new ArrayList<Item>(types.size());
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            String value = values.get(i);
            if (type.equals("QName")) {
                result.add(new QNameValue(StructuredQName.fromEQName(value), BuiltInAtomicType.QNAME));
            } else {
                BuiltInAtomicType bat = (BuiltInAtomicType) BuiltInType.getSchemaTypeByLocalName(type);
                AtomicValue av = Converter.convert(new StringValue(value), bat, ConversionRules.DEFAULT);
                result.add(av);
            }
        }
        return XdmValue.wrap(SequenceExtent.makeSequenceExtent(result));
    }

    /**
     * Descends while the object has size one and its single slot is another script object, so
     * [[x]] gives x. It stops at any other size or at a non-object slot.
     */
    private static ScriptObjectMirror unwrap(ScriptObjectMirror som) {
        while (som.size() == 1 && som.getSlot(0) instanceof ScriptObjectMirror) {
            som = (ScriptObjectMirror) som.getSlot(0);
        }
        return som;
    }

    /**
     * Unwraps each slot and casts its toString text to the type named by its type member. Items
     * that fail validation are printed and left out, so the result can be shorter than the input.
     */
    private static XdmValue toXdmValue(ScriptObjectMirror jsValue) {
        int size = jsValue.size();
        List<net.sf.saxon.om.Item> items = new ArrayList<Item>(size);
        for (int i = 0; i < size; i++) {
            ScriptObjectMirror som = (ScriptObjectMirror) jsValue.getSlot(i);
            som = unwrap(som);
            String type = (String) som.getMember("type");
            String stringValue = (String) som.callMember("toString");
            BuiltInAtomicType bat = (BuiltInAtomicType) BuiltInType.getSchemaTypeByLocalName(type);
            try {
                items.add(Converter.convert(new StringValue(stringValue), bat, ConversionRules.DEFAULT));
            } catch (ValidationException e) {
                e.printStackTrace();
            }

        }
        return XdmValue.wrap(new SequenceExtent.Of(items));
    }

    /**
     * Script numbers arrive as Double and are cut to integer text, so 12.0 gives "12" rather than
     * "12.0", which suits parseInt and the sef label. A null value gives null.
     */
    private String errInfo(ScriptObjectMirror obj, String name) {
        Object value = obj.get(name);
        if (value == null) {
            return null;
        } else if (value instanceof Double) {
            return "" + ((int) ((Double) value).doubleValue());
        } else {
            return value.toString();
        }
    }

    /**
     * Reads the whole reader in blocks of 2048 characters, drops a leading U+FEFF, and closes the
     * reader once the end is reached.
     */
    public static String readFile(Reader reader) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final char[] buffer = new char[2048];
        boolean first = true;
        int line = 1;
        int column = 1;
        boolean latin = true;
        while (true) {
            int actual = reader.read(buffer, 0, buffer.length);
            if (actual < 0) {
                break;
            }
            for (int c = 0; c < actual; ) {
                int ch32 = buffer[c++];
                if (ch32 == '\n') {
                    line++;
                    column = 0;
                }
                column++;
                if (ch32 > 255) {
                    latin = false;
                }
            }
            if (first) {
                first = false;
                // Only the first character of the first block is checked, so a U+FEFF anywhere
                // else is kept.
                if (buffer[0] == 65279) { // byte order mark U+FEFF
                    sb.append(buffer, 1, actual - 1);
                } else {
                    sb.append(buffer, 0, actual);
                }
            } else {
                sb.append(buffer, 0, actual);
            }
        }
        reader.close();
        return sb.toString();
    }


}
