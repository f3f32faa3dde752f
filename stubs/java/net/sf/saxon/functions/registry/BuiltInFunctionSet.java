// Stand-in for the engine class BuiltInFunctionSet: only what this project calls.
package net.sf.saxon.functions.registry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.type.Schema;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

public abstract class BuiltInFunctionSet implements FunctionLibrary {

    public static final int ONE = 0x4000;
    public static final int OPT = 0x6000;
    public static final int STAR = 0xe000;
    public static final Sequence EMPTY = EmptySequence.getInstance();

    private final Map<String, Entry> functionTable = new HashMap<>();

    public static class Entry {

        public StructuredQName name;
        public int arity;
        public Supplier<SystemFunction> functionFactory;
        public ItemType itemType;
        public int cardinality;
        public int properties;
        public ItemType[] argumentTypes;
        public int[] argumentOptions;
        public Sequence[] resultIfEmpty;
        public OptionsParameter optionDetails;

        public Entry populate(Supplier<SystemFunction> functionFactory, ItemType itemType, int cardinality, int properties) {
            this.functionFactory = functionFactory;
            this.itemType = itemType;
            this.cardinality = cardinality;
            this.properties = properties;
            return this;
        }

        public Entry arg(int a, ItemType type, int options, Sequence resultIfEmpty) {
            argumentTypes[a] = type;
            argumentOptions[a] = options;
            this.resultIfEmpty[a] = resultIfEmpty;
            return this;
        }
    }

    public abstract NamespaceUri getNamespace();

    public abstract String getConventionalPrefix();

    public void register(String name, int arity, Consumer<Entry> builder) {
        Entry entry = new Entry();
        entry.name = new StructuredQName(getConventionalPrefix(), getNamespace(), name);
        entry.arity = arity;
        entry.argumentTypes = new ItemType[arity];
        entry.argumentOptions = new int[arity];
        entry.resultIfEmpty = new Sequence[arity];
        builder.accept(entry);
        functionTable.put(name + "#" + arity, entry);
    }

    public void importFunctionSet(BuiltInFunctionSet importee) {
        functionTable.putAll(importee.functionTable);
    }

    public SystemFunction makeFunction(String name, int arity) throws XPathException {
        Entry entry = functionTable.get(name + "#" + arity);
        if (entry == null) {
            throw new XPathException("Function " + getConventionalPrefix() + ":" + name + "#" + arity + " is not available");
        }
        SystemFunction function = entry.functionFactory.get();
        function.setDetails(entry);
        function.setArity(arity);
        return function;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        StructuredQName name = functionName.getComponentName();
        return name.getNamespaceUri().equals(getNamespace())
                && functionTable.containsKey(name.getLocalPart() + "#" + functionName.getArity());
    }

    /**
     * This stub ignores keywords and env and matches only by namespace, local name and argument
     * count. The engine uses the keyword map to place keyword arguments.
     */
    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                           StaticContext env, List<String> reasons) throws XPathException {
        return isAvailable(functionName, null, 0)
                ? makeFunction(functionName.getComponentName().getLocalPart(), functionName.getArity()).makeFunctionCall(staticArgs)
                : null;
    }

    @Override
    public FunctionLibrary copy() {
        return this;
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return isAvailable(functionName, null, 0)
                ? makeFunction(functionName.getComponentName().getLocalPart(), functionName.getArity())
                : null;
    }
}
