// Stand-in for the engine class PackageLoaderHE: only what this project calls.
package net.sf.saxon.trans.packages;

import net.sf.saxon.om.NamespaceMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.Type;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;

public class PackageLoaderHE {

    public interface ExpressionLoader {
        Expression loadFrom(PackageLoaderHE loader, NodeInfo element) throws XPathException;
    }

    /**
     * Starts empty in this stub, unlike the engine, which fills it with loaders for its exported
     * expression names; here any name not registered elsewhere makes loadExpression throw.
     */
    public static final Map<String, ExpressionLoader> eMap = new HashMap<>(200);

    private final Configuration config;
    private final Stack<PackageData> packStack = new Stack<>();

    public PackageLoaderHE(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Stack<PackageData> getPackStack() {
        return packStack;
    }

    /**
     * Ignores the flags and returns a plain function, unlike the engine, which reads them to set
     * function properties.
     */
    protected UserFunction makeFunction(String flags) {
        return new UserFunction();
    }

    protected void readSchemata(NodeInfo packageElement, Map<String, Schema> usedSchemata) throws XPathException {
    }

    private Expression loadExpression(NodeInfo element) throws XPathException {
        ExpressionLoader loader = eMap.get(element.getLocalPart());
        if (loader == null) {
            throw new XPathException("Unknown expression in exported package: " + element.getLocalPart());
        }
        return loader.loadFrom(this, element);
    }

    private List<NodeInfo> childElements(NodeInfo element) {
        List<NodeInfo> result = new ArrayList<>();
        SequenceIterator iter = element.iterateChildAxis(AnyGNode.TEST);
        for (Item child; (child = iter.next()) != null; ) {
            if (((NodeInfo) child).getNodeKind() == Type.ELEMENT) {
                result.add((NodeInfo) child);
            }
        }
        return result;
    }

    public Expression getFirstChildExpression(NodeInfo element) throws XPathException {
        List<NodeInfo> children = childElements(element);
        return children.isEmpty() ? null : loadExpression(children.get(0));
    }

    public Expression getSecondChildExpression(NodeInfo element) throws XPathException {
        List<NodeInfo> children = childElements(element);
        return children.size() < 2 ? null : loadExpression(children.get(1));
    }

    public Expression getExpressionWithRole(NodeInfo element, String role) throws XPathException {
        for (NodeInfo child : childElements(element)) {
            if (role.equals(child.getAttributeValue(NamespaceUri.NULL, "role"))) {
                return loadExpression(child);
            }
        }
        return null;
    }

    public int getIntegerAttribute(NodeInfo element, String name) throws XPathException {
        String value = element.getAttributeValue(NamespaceUri.NULL, name);
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XPathException("Invalid integer attribute " + name + "=\"" + value + "\"");
        }
    }

    public void needsEELicense(String feature) throws XPathException {
        if (!config.isLicensedFeature(2)) {
            throw new XPathException("Loading this package requires a licence for " + feature);
        }
    }

    public StructuredQName getQNameAttribute(NodeInfo element, String name) {
        String value = element.getAttributeValue(NamespaceUri.NULL, name);
        return value == null ? null : StructuredQName.fromEQName(value);
    }

    public interface Action {
        void doAction() throws XPathException;
    }

    private final List<Action> completionActions = new ArrayList<>();
    private StylesheetPackage topLevelPackage;
    private Schema schema;

    public void addCompletionAction(Action action) {
        completionActions.add(action);
    }

    /**
     * Never assigned in this stub, so this and getSchema always return null; the engine's loader
     * sets them while loading a package.
     */
    public StylesheetPackage getTopLevelPackage() {
        return topLevelPackage;
    }

    public Schema getSchema() {
        return schema;
    }

    public static NamespaceMap fromExportedNamespaces(String namespaces) {
        NamespaceMap map = NamespaceMap.emptyMap();
        if (namespaces != null) {
            for (String entry : namespaces.trim().split("\\s+")) {
                int eq = entry.indexOf('=');
                if (eq >= 0) {
                    map = map.put(entry.substring(0, eq), NamespaceUri.of(entry.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    /**
     * Knows only three symbols, where the engine maps its full set of operator names.
     */
    public static OperatorSymbol getOperator(String symbol) {
        switch (symbol) {
            case "=":
                return OperatorSymbol.EQUALS;
            case "eq":
                return OperatorSymbol.FEQ;
            case "union":
                return OperatorSymbol.UNION;
            default:
                throw new IllegalArgumentException("Unknown operator " + symbol);
        }
    }

    public AtomicComparer makeAtomicComparer(String name, NodeInfo element) throws XPathException {
        if (name != null && name.startsWith("GAC|")) {
            StringCollator collator = config.getCollation(name.substring(4));
            if (collator != null) {
                return new GenericAtomicComparer(collator, 31, null);
            }
        }
        throw new XPathException("Unknown atomic comparer " + name + " in exported package");
    }

    /**
     * Does nothing in this stub; the engine's version attaches the named accumulators to the
     * instruction.
     */
    public static void processAccumulatorList(PackageLoaderHE loader, Expression inst, String accumulatorNames) {
    }
}
