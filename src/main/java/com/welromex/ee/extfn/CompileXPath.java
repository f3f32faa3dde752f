/*
 * Compiles XPath text supplied at run time, as an expression or as a pattern, and returns a
 * two-entry map: the exported expression tree as a node, and the alpha code of its static type.
 * The call method reads the options and local-variable maps and declares namespaces, globals and
 * locals in an IndependentContext. It then builds a function library from the calling package,
 * adding functions declared only by signature, and parses, type-checks and renumbers slots before
 * exporting. Global names are kept as EQName strings so that setSlots and asGlobalReference can
 * swap matching variable references for GlobalVariableReference.
 */
package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.style.PublicStylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NamedXNodeType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Compile an XPath expression supplied as a string, returning the exported form of the compiled
 * expression together with its static type.
 *
 * <p>Global variables are resolved using a GlobalVariableReference.
 *
 */

public class CompileXPath extends SystemFunction {

  /**
   * Default namespace of the exported tree, and namespace of the arg elements read from
   * globalFunctions declarations.
   */
  private static final NamespaceUri exportURI =
      NamespaceUri.of("http://ns.welromex.com/xslt/export");

  /**
   * Option keys are StringValues so that they can be passed directly to MapItem.get.
   */
  private static final StringValue SV_TYPE = new StringValue(Latin1.of("type"));
  private static final StringValue SV_BACKWARDS_COMPATIBILITY =
      new StringValue(Latin1.of("backwardCompatibility"));
  private static final StringValue SV_IN_CATCH = new StringValue(Latin1.of("inCatch"));
  private static final StringValue SV_CONTEXT_TYPE = new StringValue(Latin1.of("context-type"));
  private static final StringValue SV_NAMESPACES = new StringValue(Latin1.of("namespaces"));
  private static final StringValue SV_GLOBALS = new StringValue(Latin1.of("globals"));
  private static final StringValue SV_GLOBAL_FUNCTIONS =
      new StringValue(Latin1.of("globalFunctions"));

  /**
   * Argument 0 is the expression text, argument 1 the options map and argument 2 the locals map;
   * options is dereferenced without a null check, while locals is checked below.
   */
  @Override
  public MapItem call(XPathContext context, Sequence[] arguments) throws XPathException {
    Controller controller = context.getController();
    Configuration configuration = controller.getConfiguration();
    AtomicValue content = (AtomicValue) arguments[0].head();
    MapItem options = (MapItem) arguments[1].head();
    MapItem locals = (MapItem) arguments[2].head();
    StringValue type = (StringValue) options.get(SV_TYPE);
    String exprText = content.getStringValue();
    IndependentContext env = new IndependentContext(configuration);
    // Warnings go to the controller with the text prefixed, for example "In dynamic expression {$a
    // + 1}: ..." for the text "$a + 1".
    env.setWarningHandler((msg, locator) -> {
      String message =
          "In dynamic expression {" + exprText + "}: " + msg;
      context.getController().warning(message, null, null);
    });

    // An absent option counts as false.
    BooleanValue backwards = (BooleanValue) options.get(SV_BACKWARDS_COMPATIBILITY);
    env.setBackwardsCompatibilityMode(backwards != null && backwards.getBooleanValue());
    // The language level comes from the configuration's XSLT XPath version, not from the options.
    env.setXPathLanguageLevel(
        configuration.getConfigurationProperty(Feature.XPATH_VERSION_FOR_XSLT).intValue());

    BooleanValue inCatchVal = (BooleanValue) options.get(SV_IN_CATCH);
    boolean inCatch = inCatchVal != null && inCatchVal.getBooleanValue();

    StringValue contextType = (StringValue) options.get(SV_CONTEXT_TYPE);
    // Type checking assumes that the context item may be any item.
    ItemType contextItemType = AnyItemType.INSTANCE;

    MapItem namespaces = (MapItem) options.get(SV_NAMESPACES);
    if (namespaces != null) {
      for (KeyValuePair kvp : namespaces.keyValuePairs()) {
        String prefix = kvp.key().getStringValue();
        String uri = kvp.value().getUnicodeStringValue().toString();
        // A value of "~" asks for the conventional URI of the prefix; when none is known, only
        // "map" and "array" have a fallback and any other prefix raises an error.
        if (uri.equals("~")) {
          uri = NamespaceConstant.getUriForConventionalPrefix(prefix);
        }
        if (uri == null) {
          uri = switch (prefix) {
            case "map" -> "http://www.w3.org/2005/xpath-functions/map";
            case "array" -> "http://www.w3.org/2005/xpath-functions/array";
            default -> throw new XPathException("Unknown URI for defaulted prefix " + prefix);
          };
        }
        env.declareNamespace(prefix, NamespaceUri.of(uri));
      }
    }

    // Global keys are recorded as strings so that setSlots can replace matching variable
    // references with GlobalVariableReference. The match is an exact string comparison with the
    // EQName form built in asGlobalReference.
    MapItem globals = (MapItem) options.get(SV_GLOBALS);
    ArrayList<String> knownGlobals = new ArrayList<>();
    if (globals != null) {
      for (KeyValuePair kvp : globals.keyValuePairs()) {
        knownGlobals.add(StructuredQName.fromClarkName(kvp.key().getStringValue()).getEQName());
        NodeInfo n = (NodeInfo) kvp.value();
        // The value node's sType attribute gives the declared type, reduced by makeType to either
        // a single map or any sequence.
        String sType = n.getAttributeValue(NamespaceUri.NULL, "sType");
        XPathVariable variable = env.declareVariable((StructuredQName.fromClarkName(kvp.key().getStringValue())));
        variable.setRequiredType(makeType(sType));
      }
    }
    // The standard error variables are always declared, so references to them resolve whether or
    // not inCatch is set.
    for (StructuredQName errorVariable : StandardNames.errorVariables) {
      env.declareVariable(errorVariable);
    }

    // Each locals value holds the slot number as item 1 and the static type string as item 2;
    // maxSlot keeps the highest slot so that variables bound in the expression are numbered after
    // it, so slots 0 and 3 make new ones start at 4.
    int maxSlot = 0;
    if (locals != null) {
      for (KeyValuePair kvp : locals.keyValuePairs()) {
        GroundedValue localInfo = kvp.value();
        String staticType = localInfo.itemAt(2).getStringValue();
        int slot = (int)((Int64Value)localInfo.itemAt(1)).longValue();
        if (slot > maxSlot) {
          maxSlot = slot;
        }
        XPathVariable variable = env.declareVariable((StructuredQName.fromClarkName(kvp.key().getStringValue())));
        variable.setSlotNumber(slot);
        variable.setRequiredType(makeType(staticType));
      }
    }


    // Libraries are added in the same order as the package's list, and the locally declared
    // functions are appended last.
    FunctionLibraryList libraryList = new FunctionLibraryList();
    ExecutableFunctionLibrary userFunctionLibrary = new LocalFunctionLibrary(context.getConfiguration());
    // Assumes that the caller's package data is a StylesheetPackage.
    FunctionLibraryList libraryList0 = ((StylesheetPackage)getRetainedStaticContext().getPackageData()).getFunctionLibrary();
    for (FunctionLibrary lib : libraryList0.getLibraryList()) {
      // Replace the core function library with the standard function sets, and expose only public stylesheet functions
      if (lib instanceof BuiltInFunctionSet && ((BuiltInFunctionSet) lib).getNamespace().equals(NamespaceUri.FN)) {
        // The core fn library is replaced by three sets: XPath 3.1, XSLT 3.0 and the
        // configuration's vendor functions.
        libraryList.addFunctionLibrary(XPath31FunctionSet.getInstance());
        libraryList.addFunctionLibrary(XSLT30FunctionSet.getInstance());
        libraryList.addFunctionLibrary(configuration.getVendorFunctionSet());
      } else if (lib instanceof StylesheetFunctionLibrary || lib instanceof ExecutableFunctionLibrary) {
        libraryList.addFunctionLibrary(new PublicStylesheetFunctionLibrary(lib));
      } else {
        libraryList.addFunctionLibrary(lib);
      }
    }

    MapItem globalFunctions = (MapItem) options.get(SV_GLOBAL_FUNCTIONS);
    // This parser is used only for the "as" sequence types, resolved against parseContext, a
    // separate fresh context that does not see the namespaces declared in env.
    XPathParser parser = configuration.newExpressionParser("XP", false, env);
    StaticContext parseContext = new IndependentContext(configuration);
    if (globalFunctions != null) {

      // Matches only element children named arg in the export namespace.
      NodeTest argTest = NamedXNodeType.make(Type.ELEMENT, exportURI, "arg", configuration);
      StylesheetPackage sheet = new StylesheetPackage(configuration);

      for (KeyValuePair kvp : globalFunctions.keyValuePairs()) {
        AtomicValue key = kvp.key();
        String nameArity = key.getStringValue();
        NodeInfo decl = (NodeInfo) kvp.value();
        decl = (NodeInfo) decl.getParent();
        SequenceType reqType = SequenceType.ANY_SEQUENCE;
        String rType = decl.getAttributeValue(NamespaceUri.NULL, "as");
        if (rType != null) {
          reqType = parser.parseSequenceType(rType, parseContext);
        }

        int arity;
        String[] parts = nameArity.split("#");
        try {
          // A non-integer arity such as "f#x" becomes an XPathException.
          arity = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e2) {
          throw new XPathException("Function arity must be an integer");
        }
        SymbolicName.F functionName = new SymbolicName.F(StructuredQName.fromClarkName(parts[0]), arity);

        UserFunction fn = new UserFunction();
        fn.setFunctionName(functionName.getComponentName());
        Component component = Component.makeComponent(fn, Visibility.PUBLIC, VisibilityProvenance.DEFAULTED, sheet, sheet);
        fn.setDeclaringComponent(component);
        fn.setResultType(reqType);
        fn.setBody(new StringLiteral("BODY(" + nameArity + ")"));
        // The array is sized from the arity, but it is filled from the arg children in document
        // order, and paramIndex counts those children.
        UserFunctionParameter[] params = new UserFunctionParameter[arity];
        int paramIndex = 0;
        SequenceIterator iter = decl.iterateChildAxis(argTest);
        NodeInfo arg;
        while ((arg = (NodeInfo) iter.next()) != null) {
          UserFunctionParameter param = new UserFunctionParameter();
          String name = arg.getAttributeValue(NamespaceUri.NULL, "name");
          reqType = SequenceType.ANY_SEQUENCE;
          rType = arg.getAttributeValue(NamespaceUri.NULL, "as");
          if (rType != null) {
            reqType = parser.parseSequenceType(rType, parseContext);
          }
          param.setRequiredType(reqType);
          // The name attribute is parsed with EQName syntax, so it may take the Q{uri}local form.
          param.setVariableQName(StructuredQName.fromEQName40(name));
          params[paramIndex++] = param;
        }
        fn.setParameterDefinitions(params);
        // The frame is sized by the number of arg children actually read.
        fn.setStackFrameMap(new SlotManager(paramIndex));
        userFunctionLibrary.addFunction(fn);
      }
    }

    libraryList.addFunctionLibrary(userFunctionLibrary);
    env.setFunctionLibrary(libraryList);

    Expression expr;

    try {
      // The type option "pattern" selects pattern syntax; anything else, or no type, parses an
      // expression from offset 0 to the end of the input.
      if (type != null && "pattern".equals(type.getStringValue())) {
        expr = Pattern.make(exprText, env, null);
      } else {
        expr = make(exprText, env, 0, Tokenizer.END_OF_INPUT, null, inCatch);
      }
    } catch (XPathException e) {
      // Any static error is re-raised with code XTDE3160 and the offending text appended.
      throw new XPathException("Static error in XPath expression supplied to saxon:compile-XPath: "
      + e.getMessage() + ". Expression: {" + exprText + "}")
          .withErrorCode("XTDE3160");
    }

    ExpressionVisitor visitor = new ExpressionVisitor(configuration);
    visitor.setStaticContext(env);
    // Type checking runs before setSlots, so slot allocation sees the checked tree.
    expr = expr.typeCheck(visitor, new ContextItemStaticInfo(contextItemType));
    HashMap<StructuredQName, LocalVariableBinding> internalSlotMap = new HashMap<>();
    // New bindings are numbered from maxSlot + 1; with no locals that means slot 1.
    expr = setSlots(expr, knownGlobals, internalSlotMap, maxSlot + 1);

    // The export is written into a tree by the builder, and the first child of its root is the
    // exported expression element.
    Builder b = controller.makeBuilder();
    b.setTiming(false);
    ExpressionPresenter out = new ExpressionPresenter(configuration, b);
    out.setDefaultNamespace(exportURI);
    expr.export(out);
    NodeInfo node = (NodeInfo) b.getCurrentRoot().iterateChildAxis(AnyGNode.TEST).next();

    // The map's shape fixes the keys "expr" and "type", in that order, matching the two values
    // passed.
    StringValue st = new StringValue(expr.getStaticType().toAlphaCode());
    return new ShapedMap(compiledXPathShape, node, st);
  }

  private static final Shape compiledXPathShape = new Shape(new Twine8("expr"), new Twine8("type"));


  /**
   * Holds the functions declared through globalFunctions, keyed by name and arity, and answers
   * lookups only from that map.
   */
  private static class LocalFunctionLibrary extends ExecutableFunctionLibrary {

    final HashMap<SymbolicName.F, UserFunction> functions = new HashMap<>();

    public LocalFunctionLibrary(Configuration config) {
      super(config);
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
      // Availability is decided by the name and arity alone; schema and languageLevel play no
      // part.
      return functions.containsKey(functionName);
    }

    @SuppressWarnings("unused")
    @Override
    public Expression bind(
        SymbolicName.F functionName,
        Expression[] staticArgs,
        Map<StructuredQName, Integer> keywords,
        StaticContext env,
        List<String> reasons) {
      UserFunction fn = functions.get(functionName);
      if (fn == null) {
        // A null return means that this library has no function of that name and arity.
        return null;
      }
      // Each bind replaces the stored function's parameter definitions with one untyped parameter
      // per static argument, overwriting the types read from the arg elements.
      UserFunctionParameter[] params = new UserFunctionParameter[staticArgs.length];
      int paramIndex = 0;
      for (Expression arg : staticArgs) {
        UserFunctionParameter param = new UserFunctionParameter();
        param.setRequiredType(SequenceType.ANY_SEQUENCE);
        params[paramIndex++] = param;
      }
      fn.setParameterDefinitions(params);
      // The call carries only the function name and the arguments.
      UserFunctionCall call = new UserFunctionCall();
      call.setArguments(staticArgs);
      call.setFunctionName(functionName.getComponentName());
      return call;
    }

    @Override
    public FunctionLibrary copy() {
      return null;
    }

    @Override
    public void addFunction(UserFunction fn) {
      // The key is built from the function's own name and arity, so it equals the SymbolicName.F
      // created from the "name#arity" key.
      functions.put(new SymbolicName.F(fn.getFunctionName(), fn.getArity()), fn);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
      return functions.get(functionName);
    }
  }

  /**
   * Only a type string beginning "map(" is recognised; for example "map(xs:string, item())" gives
   * exactly one map of any map type, and every other string gives any sequence.
   */
  private SequenceType makeType(String type) {
    SequenceType result = SequenceType.ANY_SEQUENCE;
        if (type.startsWith("map(")) {
          result = new SequenceType(MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ONE);
        }
    return result;
  }

  /**
   * Parses from offset start until finished reports the end; inCatch sets the catch depth to 1,
   * and the optional code injector is installed before parsing.
   */
  public static Expression make(
      String expression,
      StaticContext env,
      int start,
      Predicate<Tokenizer> finished,
      CodeInjector codeInjector,
      boolean inCatch)
      throws XPathException {
    env.getXPathVersion();
    XPathParser parser =
        env.getConfiguration().newExpressionParser("XP", false, env);
    if (inCatch) {
      parser.setCatchDepth(1);
    }
    if (codeInjector != null) {
      parser.setCodeInjector(codeInjector);
    }
    Expression exp = parser.parse(expression, start, finished, env);
    // The retained static context is set on the whole tree before simplification.
    ExpressionTool.setDeepRetainedStaticContext(exp, env.makeRetainedStaticContext());
    return exp.simplify();
  }

  /**
   * Walks the tree, replacing references to known globals and giving each binding still marked
   * -999 the next slot, then pointing references to those bindings at the recorded
   * LocalVariableBinding by name. nextSlot is passed by value, so sibling subtrees start numbering
   * from the same value.
   */
  private Expression setSlots(
      Expression expr,
      ArrayList<String> globals,
      HashMap<StructuredQName, LocalVariableBinding> internalSlotMap,
      int nextSlot) {
    // The expression itself may be a global reference, and it is then replaced as a whole.
    Expression possible = asGlobalReference(expr, globals);
    if (possible != null) {
      return possible;
    }
    if (expr instanceof Assignation f && f.getLocalSlotNumber() == -999) {
        StructuredQName name = f.getVariableQName();
        LocalVariableBinding binding =
            new LocalVariableBinding(name, f.getStaticType());
        binding.setSlotNumber(nextSlot);
        f.setSlotNumber(nextSlot);
        internalSlotMap.put(name, binding);
        nextSlot++;
    }
    if (expr instanceof LocalVariableReference lvr) {
        // Lookup is by name only, so when a name is bound twice the most recently recorded binding
        // is used.
        if (lvr.getBinding().getLocalSlotNumber() == -999) {
          StructuredQName name = lvr.getVariableName();
          lvr.fixup(internalSlotMap.get(name));
        }
    }
    Iterable<Operand> ops = expr.operands();
    // Children are replaced in place through their Operand, which is why the recursive call's
    // return value is not needed.
    for (Operand o : ops) {
      Expression e = o.getChildExpression();
      possible = asGlobalReference(e, globals);
      if (possible != null) {
        o.setChildExpression(possible);
      } else {
        setSlots(e, globals, internalSlotMap, nextSlot);
      }
    }
    return expr;
  }

  /**
   * Returns a GlobalVariableReference carrying the original retained static context, or null when
   * expr is not a reference to a known global.
   */
  private Expression asGlobalReference(Expression expr, ArrayList<String> globals) {
        if (expr instanceof VariableReference) {
            String name = ((VariableReference) expr).getEQName();
          // A name with no namespace is normalised, for example "v" becomes "Q{}v", so that exact
          // string matching against knownGlobals works.
          if (!name.startsWith("Q{")) {
            name = "Q{}" + name;
          }
          if (globals.contains(name)) {
            GlobalVariableReference g =
                new GlobalVariableReference(((VariableReference) expr).getVariableName());
            g.setRetainedStaticContext(expr.getRetainedStaticContext());
            return g;
          }
        }
    return null;
  }

}
