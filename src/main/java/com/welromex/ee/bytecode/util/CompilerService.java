/*
 * Generates JVM classes from Saxon expression trees and from user-defined atomic types with ASM,
 * then loads them through a generated-class loader. compileToByteCode builds one class per
 * expression, with a constructor and a set of evaluation methods chosen by a bit mask. It hands
 * each expression to an ExpressionCompiler picked by ExpressionCompilerMap, passing this service
 * along so the compiler can reach the current Generator and the compileToItem, compileToIterator,
 * compileToPush and related methods. Two stacks track the class and the method being written: a
 * class is pushed before its methods, each method push is balanced by popCurrentMethodInfo, and
 * makeClass pops the class once it is loaded. Values used by generated code are gathered per class
 * as static fields and assigned by reflection after loading, while a static counter caps how many
 * classes are compiled.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AccessorFnCompiler;
import com.welromex.ee.bytecode.BaseURICompiler;
import com.welromex.ee.bytecode.BooleanFnCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.ConcatCompiler;
import com.welromex.ee.bytecode.ContainsCompiler;
import com.welromex.ee.bytecode.CountCompiler;
import com.welromex.ee.bytecode.DateTimeConstructorCompiler;
import com.welromex.ee.bytecode.EmptyCompiler;
import com.welromex.ee.bytecode.ExistsCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.ForceCaseCompiler;
import com.welromex.ee.bytecode.GenerateIdCompiler;
import com.welromex.ee.bytecode.GeneratedCode;
import com.welromex.ee.bytecode.LastCompiler;
import com.welromex.ee.bytecode.LocalNameCompiler;
import com.welromex.ee.bytecode.MatchesCompiler;
import com.welromex.ee.bytecode.NameCompiler;
import com.welromex.ee.bytecode.NamespaceUriFnCompiler;
import com.welromex.ee.bytecode.NodeNameFnCompiler;
import com.welromex.ee.bytecode.NormalizeSpaceCompiler;
import com.welromex.ee.bytecode.NotFnCompiler;
import com.welromex.ee.bytecode.NumberFnCompiler;
import com.welromex.ee.bytecode.PositionCompiler;
import com.welromex.ee.bytecode.QNameFnCompiler;
import com.welromex.ee.bytecode.RootFunctionCompiler;
import com.welromex.ee.bytecode.RoundingCompiler;
import com.welromex.ee.bytecode.StartsWithCompiler;
import com.welromex.ee.bytecode.StringFnCompiler;
import com.welromex.ee.bytecode.StringJoinCompiler;
import com.welromex.ee.bytecode.StringLengthCompiler;
import com.welromex.ee.bytecode.SubstringAfterCompiler;
import com.welromex.ee.bytecode.SubstringBeforeCompiler;
import com.welromex.ee.bytecode.SubstringCompiler;
import com.welromex.ee.bytecode.SumCompiler;
import com.welromex.ee.bytecode.TranslateCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidatorCompiler;
import com.welromex.ee.schema.UserAtomicType;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.IdentityComparable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.V1_5;

/**
 * A CompilerService object is used to support the process of compiling to Java bytecode.
 * The same CompilerService can be used to compile a number of expressions.
 */
public class CompilerService implements ICompilerService {

    private final Configuration config;
    /**
     * ASM flags passed to every ClassWriter this service creates; with both bits set ASM computes
     * maximum stack sizes and stack map frames itself, while debug mode keeps only COMPUTE_MAXS.
     */
    private int computeFlags = ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES;
    /**
     * One entry per method being generated; the top entry supplies the Generator, context slot and
     * Outputter slot for all code emitted now, and nested generation pushes further entries above
     * it.
     */
    private final Stack<GeneratedMethodInfo> currentMethods = new Stack<>();
    /**
     * Classes currently being built, innermost on top; makeClass and allocateStaticVariableInfo
     * work on the top entry, so its class name must match the class being finished.
     */
    private final Stack<GeneratedClassInfo> currentClasses = new Stack<>();
    /**
     * Created on the first makeClass call and then reused for every class this service loads.
     */
    private ClassLoader myClassLoader = null;
    /**
     * Replaced in the constructor by the MAX_COMPILED_CLASSES configuration value, so the initial
     * 10000 is never used by a constructed service.
     */
    private int maxClasses = 10000;
    /**
     * Static, so the class count that checkMaxClassesLimit enforces is shared by every
     * CompilerService in the JVM, although each service compares it with its own maxClasses.
     */
    private static int classCounter = 0;

    private final HostLanguage hostLanguage;
    /**
     * Extra methods to emit, keyed by compiler; compileToByteCode emits one method for each entry
     * into every class it builds after the entry is added, and a second addNewMethod call with the
     * same compiler replaces the earlier expression.
     */
    private final HashMap<ExpressionCompiler, GeneratedExpression> addMethods = new HashMap<>();
    public static int tracePoint = 0;

    /**
     * Static source of the unique suffixes used in generated class and static field names; shared
     * by all instances.
     */
    private static int sequenceNumber = 0;

    private boolean displayByteCode;
    private boolean debugByteCode;
    private String debugByteCodeDirectory;

    /**
     * Reset to -1 each time pushNewMethodInfo starts a method.
     */
    public int mostRecentLineNumber = -1;


    /**
     * Static cache of compilers by simple class name, filled with a fixed set in the static
     * initialiser and extended lazily by getNamedExpressionCompiler under a lock on this map.
     */
    private static final HashMap<String, ExpressionCompiler> expressionCompilers = new HashMap<>();


    /**
     * Create a CompilerService.
     *
     * @param config       the Saxon configuration
     * @param hostLanguage the host language
     */
    public CompilerService(Configuration config, HostLanguage hostLanguage) {
        this.config = config;
        this.hostLanguage = hostLanguage;
        // Debug mode drops COMPUTE_FRAMES, turns on both display and debug, and picks a directory
        // for trace files, defaulting to saxonByteCode when none is configured.
        if (config.getBooleanProperty(Feature.DEBUG_BYTE_CODE)) {
            computeFlags = ClassWriter.COMPUTE_MAXS;
            displayByteCode = true;
            debugByteCode = true;
            debugByteCodeDirectory = config.getConfigurationProperty(Feature.DEBUG_BYTE_CODE_DIR);
            if (debugByteCodeDirectory == null) {
                debugByteCodeDirectory = "saxonByteCode";
            }
        }
        // Display without debug leaves debugByteCodeDirectory null, so createPrintWriter sends
        // trace listings to System.out.
        if (config.getBooleanProperty(Feature.DISPLAY_BYTE_CODE)) {
            displayByteCode = true;
        }
        // The property value is cast to Integer and unboxed into the int field.
        maxClasses = (Integer) config.getConfigurationProperty(Feature.MAX_COMPILED_CLASSES);
    }

    public static boolean isLanguagePrimitiveType(AtomicType targetType) {
        // Matching is by exact fingerprint, so only these six built-in types qualify; a type
        // derived from one of them, such as xs:int from xs:integer, has its own fingerprint and
        // yields false.
        int prim = targetType.getFingerprint();
        return ((prim == StandardNames.XS_STRING) ||
                (prim == StandardNames.XS_BOOLEAN) ||
                (prim == StandardNames.XS_DOUBLE) ||
                (prim == StandardNames.XS_FLOAT) ||
                (prim == StandardNames.XS_UNTYPED_ATOMIC) ||
                (prim == StandardNames.XS_INTEGER));
    }

    /**
     * Determine if the code is to be displayed in the JVM format
     *
     * @return true if the byte code is going to be displayed
     */
    public boolean isDisplayByteCode() {
        return displayByteCode;
    }

    /**
     * Determine if all byte code compilation errors should be debugged/throw an error
     *
     * @return true if this is to be done.
     */
    public boolean isDebugByteCode() {
        return debugByteCode;
    }

    /**
     * Get the host language (XSLT, XQuery, etc), specified at construction time
     *
     * @return the host language
     */

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    /**
     * create a PrintWriter. The file will be created in the byte code debugging directory, if there is one.
     *
     * @param filename the name of the file
     * @return the PrintWriter (or a PrintWriter for System.out)
     */
    public PrintWriter createPrintWriter(String filename) {
        // The directory exists only in debug mode; it is created on demand, and the file is opened
        // in append mode, so repeated listings for the same class name accumulate in one file.
        if (debugByteCodeDirectory != null) {
            File dir = new File(debugByteCodeDirectory);
            dir.mkdirs();
            File file = new File(dir, filename);
            try {
                return new PrintWriter(new FileWriter(file, true));
            } catch (IOException e) {
                // If the file cannot be opened, output falls back to standard output rather than
                // failing the compilation.
                return new PrintWriter(System.out);
            }
        } else {
            return new PrintWriter(System.out);
        }
    }

    /**
     * Get a named expression compiler
     *
     * @param name the name of the compiler class
     * @return the compiler, an instance of the named class
     */

    public ExpressionCompiler getNamedExpressionCompiler(String name) {
        // The cache is static and shared by all services. A name that is not prepopulated is
        // instantiated reflectively from the com.welromex.ee.bytecode package and kept. A failure
        // to load it becomes an AssertionError, not a CannotCompileException.
        synchronized (expressionCompilers) {
            ExpressionCompiler ec = expressionCompilers.get(name);
            if (ec == null) {
                try {
                    ec = (ExpressionCompiler) config.getInstance("com.welromex.ee.bytecode." + name);
                    expressionCompilers.put(name, ec);
                } catch (XPathException e) {
                    throw new AssertionError(e);
                }
            }
            return ec;
        }
    }


    public void addNewMethod(ExpressionCompiler ec, Expression e) {
        // Records an extra method to be generated later by the compiler's generateMethod when
        // compileToByteCode finishes the class.
        addMethods.put(ec, new GeneratedExpression(ec, e));
    }

    /**
     * Inner class, so each instance is tied to its enclosing service; it only pairs a compiler
     * with the expression it is to generate a method for.
     */
    public class GeneratedExpression {
        ExpressionCompiler exprCompiler;
        Expression expr;

        public GeneratedExpression(ExpressionCompiler ec, Expression e) {
            exprCompiler = ec;
            expr = e;
        }

        public ExpressionCompiler getExpressionCompiler() {
            return exprCompiler;
        }

        public Expression getExpression() {
            return expr;
        }

    }

    /**
     * Compile the expression and produce output on the stack. The object on the
     * stack is a GroundedValue, or an Item if the expression returns at most one item.
     * @param expression - the expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToSequence(Expression expression) throws CannotCompileException {
        // Leaves a single reference on the operand stack in every branch: a variable value, a
        // static literal, an empty sequence, a grounded value built from an iterator, or an item.
        Generator ga = getCurrentGenerator();
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        if (expression instanceof VariableReference) {
            VariableReferenceCompiler.compileToSequence(this, (VariableReference) expression);
        } else if (expression instanceof Literal) {
            // The empty-sequence literal becomes a call to EmptySequence.getInstance instead of a
            // static field holding the value.
            if (Literal.isEmptySequence(expression)) {
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            } else {
                // Other literals are stored as static fields of the current class through
                // allocateStaticVariableInfo and loaded from there.
                ExpressionCompiler.allocateStatic(this, ((Literal) expression).getGroundedValue());
            }
        } else if (Cardinality.allowsMany(expression.getCardinality())) {
            // Multi-item expressions are compiled as iterators and then materialised with
            // SequenceTool.toGroundedValue, which consumes the iterator on the stack.
            compileToIterator(expression);
            ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
        } else {
            compileToItem(expression);
            // the item may be null. We need to make nulls into an empty sequence.
            if (Cardinality.allowsZero(expression.getCardinality())) {
                // Stack trace for an optional item: [item] becomes [item, item] after dup;
                // ifNonNull consumes one copy and jumps with [item] left; otherwise [null] is
                // popped and EmptySequence is pushed, so both paths meet at the label with one
                // reference.
                LabelInfo nonNull = methodInfo.newLabel("nonNull");
                ga.dup();   // The object to be tested is an Item
                ga.ifNonNull(nonNull.label());
                ga.pop();
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                methodInfo.placeLabel(nonNull);
            }
        }
    }


    /**
     * Describes one public static field of a generated class: its name, the declared field type
     * and the value assigned to it after loading.
     */
    public static class StaticVariableInfo {
        public String name;
        public Class<?> classVar;
        public Object object;
    }

    /**
     * Cache entry for getCompiledClass: the expression name and the compiled Class stored as an
     * Object.
     */
    public static class StaticSubClasses {
        public String name;
        public Object object;

    }

    /**
     * Map from expressions to the classes compiled for them.
     */
    public HashMap<ObjectIdentityWrapper, StaticSubClasses> cClassMap = new HashMap<>();


    static {
        // Prepopulates the shared cache so these compilers are found without the reflective lookup
        // in getNamedExpressionCompiler.
        expressionCompilers.put("ExistsCompiler", new ExistsCompiler());
        expressionCompilers.put("StringJoinCompiler", new StringJoinCompiler());
        expressionCompilers.put("RoundingCompiler", new RoundingCompiler());
        expressionCompilers.put("StringFnCompiler", new StringFnCompiler());
        expressionCompilers.put("ConcatCompiler", new ConcatCompiler());
        expressionCompilers.put("PositionCompiler", new PositionCompiler());
        expressionCompilers.put("LastCompiler", new LastCompiler());
        expressionCompilers.put("StartsWithCompiler", new StartsWithCompiler());
        expressionCompilers.put("AccessorFnCompiler", new AccessorFnCompiler());
        expressionCompilers.put("NameCompiler", new NameCompiler());
        expressionCompilers.put("LocalNameCompiler", new LocalNameCompiler());
        expressionCompilers.put("ContainsCompiler", new ContainsCompiler());
        expressionCompilers.put("ForceCaseCompiler", new ForceCaseCompiler());
        expressionCompilers.put("SubstringCompiler", new SubstringCompiler());
        expressionCompilers.put("StringLengthCompiler", new StringLengthCompiler());
        expressionCompilers.put("EmptyCompiler", new EmptyCompiler());
        expressionCompilers.put("CountCompiler", new CountCompiler());
        expressionCompilers.put("BooleanFnCompiler", new BooleanFnCompiler());
        expressionCompilers.put("NumberFnCompiler", new NumberFnCompiler());
        expressionCompilers.put("NormalizeSpaceCompiler", new NormalizeSpaceCompiler());
        expressionCompilers.put("NamespaceUriFnCompiler", new NamespaceUriFnCompiler());
        expressionCompilers.put("SubstringBeforeCompiler", new SubstringBeforeCompiler());
        expressionCompilers.put("NotFnCompiler", new NotFnCompiler());
        expressionCompilers.put("TranslateCompiler", new TranslateCompiler());
        expressionCompilers.put("GenerateIdCompiler", new GenerateIdCompiler());
        expressionCompilers.put("NodeNameFnCompiler", new NodeNameFnCompiler());
        expressionCompilers.put("RootFunctionCompiler", new RootFunctionCompiler());
        expressionCompilers.put("MatchesCompiler", new MatchesCompiler());
        expressionCompilers.put("SumCompiler", new SumCompiler());
        expressionCompilers.put("BaseURICompiler", new BaseURICompiler());
        expressionCompilers.put("DateTimeConstructorCompiler", new DateTimeConstructorCompiler());
        expressionCompilers.put("QNameFnCompiler", new QNameFnCompiler());
        expressionCompilers.put("SubstringAfterCompiler", new SubstringAfterCompiler());
    }


    /**
     * Obtain a compiled class that is capable of evaluating the
     * given expression.
     * <p>This method exists to avoid recompiling equivalent expressions.
     *
     * @param expr The expression to be evaluated
     * @return the Class object that is linked with expr, or null if there is none
     */

    public Class<?> getCompiledClass(Expression expr) {
        // The lookup uses the identity wrapper, so whether two expressions share an entry depends
        // on ObjectIdentityWrapper equality and hashing rather than on any equals the expression
        // defines.
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        if (cClassMap.get(oiw) != null) {
            return (Class<?>) cClassMap.get(oiw).object;
        }
        return null;
    }


    /**
     * Record the compiled class correlated with the given Expression object
     *
     * @param expr  the expression
     * @param clss  the compiled class
     */
    public void setCompiledClass(Expression expr, Class<?> clss) {
        // A later call for an equal wrapper replaces the earlier entry, since HashMap.put
        // overwrites.
        StaticSubClasses staticSubClass = new StaticSubClasses();
        staticSubClass.name = expr.getExpressionName();
        staticSubClass.object = clss;
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        cClassMap.put(oiw, staticSubClass);
    }


    /**
     * Map key that gives IdentityComparable values identity-based hashing and equality and leaves
     * other objects to their own hashCode and equals.
     */
    private static class ObjectIdentityWrapper {

        private final Object theObject;

        public ObjectIdentityWrapper(Object obj) {
            theObject = obj;
        }

        public Object getObject() {
            return theObject;
        }


        /**
         * Get a hashCode() for the Object
         */

        @Override
        public int hashCode() {
            // Must agree with equals: values treated as identical need the same identityHashCode
            // for HashMap lookups to find them.
            if (theObject instanceof IdentityComparable) {
                return ((IdentityComparable) theObject).identityHashCode();
            }

            return theObject.hashCode();
        }

        /**
         * Test if this wrapped object is identical to the wrapped object in the o2
         *
         * @param o2 the other object
         * @return true if they represent the same atomic value
         */

        @Override
        public boolean equals(Object o2) {
            if (o2 instanceof ObjectIdentityWrapper) {
                ObjectIdentityWrapper oiw2 = (ObjectIdentityWrapper) o2;
                // Wrapped objects of different Java classes are never equal, even if each would
                // accept the other through its own comparison.
                if (oiw2.theObject.getClass() == theObject.getClass()) {
                    if (theObject instanceof IdentityComparable) {
                        if (!((IdentityComparable) oiw2.theObject).isIdentical((IdentityComparable) theObject)) {
                            return false;
                        }
                        // For atomic values, identity is further narrowed by item type, so two
                        // values of the same Java class that pass isIdentical but carry different
                        // item types get separate entries.
                        if (theObject instanceof AtomicValue) {
                            return ((AtomicValue) theObject).getItemType().equals(((AtomicValue) oiw2.theObject).getItemType());
                        } else {
                            return true;
                        }
                    } else {
                        // Objects that are not IdentityComparable fall back to their own equals
                        // method.
                        return oiw2.theObject.equals(theObject);

                    }
                }
            }
            return false;
        }
    }

    /**
     * Per-class state pushed by pushNewClassInfo: class name, recorded superclass, the
     * ClassWriter, and the static fields to add when makeClass finishes the class.
     */
    public static class GeneratedClassInfo {
        String className;
        Class<?> superclass;
        ClassWriter cw;

        /**
         * Keyed by identity wrapper, so allocateStaticVariableInfo reuses one field for repeated
         * references to the same value within this class.
         */
        HashMap<ObjectIdentityWrapper, StaticVariableInfo> staticVarsMap =
                new HashMap<>();

        public String getClassName() {
            return className;
        }

        public ClassWriter getClassWriter() {
            return cw;
        }

        public Class<?> getSuperclass() {
            return superclass;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setSuperClass(Class<?> superclass) {
            this.superclass = superclass;
        }

        public void setClassWriter(ClassWriter cw) {
            this.cw = cw;
        }

        public String getTypeDescriptor() {
            // Builds a JVM object type descriptor by replacing dots with slashes and wrapping in L
            // and a semicolon, so a.b.C becomes La/b/C;.
            StringBuilder newBuffer = new StringBuilder("L");
            for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                newBuffer.append(c == '.' ? '/' : c);
            }
            newBuffer.append(';');
            return newBuffer.toString();
        }
    }

    public static int getUniqueNumber() {
        // Post-increment, so the first call returns 0 and each later call returns one more, across
        // all instances.
        return sequenceNumber++;
    }

    public void pushNewOutputterInfo(Generator ga) {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        // Expects an Outputter on top of the operand stack; it is stored in a fresh local, and
        // that slot becomes the active Outputter until popOutputterInfo restores the previous one.
        int newOutputterPosition = methodInfo.allocateLocal(Outputter.class);
        ga.storeLocal(newOutputterPosition);
        methodInfo.pushOutputterInfo(newOutputterPosition);

    }

    public void popOutputterInfo() {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        // Undoes the most recent pushOutputterInfo on the current method, returning
        // generateGetOutputter to the previous slot.
        methodInfo.popOutputterInfo();
    }

    /**
     * Start a new method. The context is loaded not as a stored field, but as a method
     * argument or a local variable.
     *
     * @param ga                          the Generator (wrapped Method)
     * @param contextIsArgument           true if context is argument to this method, else is local
     * @param contextVariablePosition     position in method stack of current context
     * @param outputterVariablePosition   position in method stack of the Outputter or -1
     */
    public void pushNewMethodInfo(Generator ga, boolean contextIsArgument, int contextVariablePosition, int outputterVariablePosition) {
        // A new method starts with no recorded line number.
        mostRecentLineNumber = -1;

        GeneratedMethodInfo methodInfo = new GeneratedMethodInfo();
        methodInfo.currentGenerator = ga;
        methodInfo.debug = isDebugByteCode();
        // The context and Outputter positions are pushed as the method's base entries; -1 for the
        // Outputter marks that none is available, which makes generateGetOutputter fail.
        methodInfo.pushContextVariableInfo(contextVariablePosition, contextIsArgument);
        methodInfo.pushOutputterInfo(outputterVariablePosition);
        currentMethods.push(methodInfo);
    }

    /**
     * Initialise the current method: store the context from the stack in its local variable,
     * and mark that no Outputter is available.
     *
     * @param ga                   the Generator
     * @param holdReceiverAsLocal  true if receiver is to be held as local
     */
    public void initNewMethod(Generator ga, boolean holdReceiverAsLocal) {
        GeneratedMethodInfo info = currentMethods.peek();
        // Expects the context object on the operand stack and stores it into the slot recorded by
        // pushNewMethodInfo, then pushes -1 so that no Outputter is usable until
        // pushNewOutputterInfo supplies one.
        ga.storeLocal(info.getContextVariablePosition());
        info.pushOutputterInfo(-1);
    }

    /**
     * Must come before any method of the class is generated and before allocateStaticVariableInfo
     * is called, since both read the top of the class stack.
     */
    public void pushNewClassInfo(String className, Class<?> superclass, ClassWriter cw) {
        GeneratedClassInfo generatedClassInfo = new GeneratedClassInfo();
        generatedClassInfo.setClassWriter(cw);
        generatedClassInfo.setSuperClass(superclass);
        generatedClassInfo.setClassName(className);
        currentClasses.push(generatedClassInfo);
    }

    public Stack<GeneratedMethodInfo> getCurrentMethods() {
        return currentMethods;
    }

    public GeneratedMethodInfo getCurrentMethod() {
        if (currentMethods.isEmpty()) {
            return null;
        }
        GeneratedMethodInfo m = currentMethods.peek();
        if (m.getCurrentGenerator() != getCurrentGenerator()) {
            throw new AssertionError("Generator mismatch");
        }
        return m;
    }

    public GeneratedClassInfo getCurrentClass() {
        // Stack.peek throws EmptyStackException when no class is being built, unlike
        // getCurrentMethod, which returns null on an empty method stack.
        return currentClasses.peek();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getFlags() {
        return computeFlags;
    }

    /**
     * Compile an expression to Java bytecode
     *
     * @param expr            the expression to be compiled
     * @param objectName      a description of the expression
     * @param evaluationModes the evaluation modes
     */


    public CompiledExpression compileToByteCode(Expression expr, String objectName, int evaluationModes)
            throws CannotCompileException {


        try {
            // Counts this attempt toward the limit before any code is generated; exceeding it
            // throws a recoverable CannotCompileException out of this method.
            checkMaxClassesLimit();
            ClassWriter cw = new ClassWriter(computeFlags);
            ClassVisitor cv = cw;
            // Masking with 0x7fffffff clears the sign bit so no minus sign enters the name; the
            // sequence number and hash are joined with no separator, so objectName "my expr",
            // number 7 and hash 42 give EE_myexpr_742.
            String className = "EE_" + makeValidJavaName(objectName) + "_" + getUniqueNumber() + (expr.hashCode() & 0x7fffffff);
            cv = makeAnnotatedTraceClassVisitor(cv, className);
            // Records the expression's system id as the class source file, so stack traces through
            // generated code name the stylesheet or query.
            cw.visitSource(expr.getLocation().getSystemId(), null);
            // Every expression class extends GeneratedCode, which is why compileToByteCode can
            // cast the new instance to GeneratedCode.
            cv.visit(V1_5, ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/GeneratedCode", new String[0]);
            // A failed compile drops all it left on these stacks, nested levels included.
            int methodDepth = currentMethods.size();
            int classDepth = currentClasses.size();
            pushNewClassInfo(className, GeneratedCode.class, cw);

            // The constructor only calls the no-argument GeneratedCode constructor; all evaluation
            // state comes from method arguments and static fields.
            Method m = Method.getMethod("void <init> ()");
            Generator ga = new Generator(ACC_PUBLIC, m, false, cv);
            ExpressionCompiler.visitLineNumber(this, ga, expr);
            ga.loadThis();
            ga.invokeConstructor(Type.getType(GeneratedCode.class), m);
            ga.returnValue();
            ga.endMethod();

            // Bit 2 requests a compiled iterate method; the context is argument 0 and no Outputter
            // is available.
            if ((evaluationModes & 2) != 0) {
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0, -1);
                try {
                    compileToIterator(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    // Truncating both stacks to the depths saved above removes everything the
                    // failed compilation pushed, including nested classes and methods.
                    currentMethods.setSize(methodDepth);
                    currentClasses.setSize(classDepth);
                    return null;
                }
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                // Must run after endMethod so the label check sees the finished method and the
                // next method starts on a clean stack top.
                popCurrentMethodInfo();
            }

            // Bit 1 requests a compiled evaluateItem method; when bit 2 is also set, both methods
            // are compiled directly from the expression.
            if ((evaluationModes & 1) != 0) {
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0, -1);
                try {
                    compileToItem(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.setSize(methodDepth);
                    currentClasses.setSize(classDepth);
                    return null;
                }
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

                if ((evaluationModes & 2) == 0) {
                    // iterate() wraps the result of evaluateItem() in a singleton iterator
                    m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                    ga = new Generator(ACC_PUBLIC, m, true, cv);
                    pushNewMethodInfo(ga, true, 0, -1);
                    // Mode 1 alone thus yields a compiled evaluateItem plus an iterate that calls
                    // it and wraps the item with SingletonIterator.makeIterator.
                    ga.loadThis();
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                    ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                    ga.returnValue();
                    try {
                        ga.endMethod();
                    } catch (Exception e) {
                        handleCodeGeneratorException(objectName, e);
                        return null;
                    }
                    popCurrentMethodInfo();
                }
            }

            // Equality rather than a bit test, so the boolean path is taken only when 32 is the
            // sole mode requested; a value such as 33 skips it.
            if (evaluationModes == 32) {
                m = Method.getMethod("boolean effectiveBooleanValue(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0, -1);
                try {
                    compileToBoolean(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.setSize(methodDepth);
                    currentClasses.setSize(classDepth);
                    return null;
                }
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

                // evaluateItem() wraps the effective boolean value as a BooleanValue
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0, -1);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", XPathContext.class);
                // The boolean result is boxed with BooleanValue.get, so evaluateItem and the
                // iterate built after it both derive from the compiled effectiveBooleanValue.
                ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();

                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0, -1);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();
            }

            // Bit 4 requests process(Outputter, XPathContext); the Outputter is argument 0 and the
            // context argument 1, hence the positions 1 and 0 passed to pushNewMethodInfo.
            if ((evaluationModes & 4) != 0) {
                m = Method.getMethod("void process(net.sf.saxon.event.Outputter, net.sf.saxon.expr.XPathContext)");
                ga = new Generator(ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 1, 0);
                ExpressionCompiler.visitLineNumber(this, ga, expr);


                try {
                    compileToPush(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.setSize(methodDepth);
                    currentClasses.setSize(classDepth);
                    return null;
                }
                ga.returnValue();
                try {
                    ga.endMethod();

                } catch (Exception e) {
                    handleCodeGeneratorException(objectName, e);
                    return null;
                }
                popCurrentMethodInfo();
            }

            // Extra methods requested through addNewMethod are written into this class after the
            // evaluation methods and before the class is ended.
            for (GeneratedExpression ge : addMethods.values()) {
                ge.getExpressionCompiler().generateMethod(this, ge.getExpression(), cv);
            }
            // End the class
            cv.visitEnd();

            // Text identifying the expression by name, line and system id, used by verify when it
            // reports a problem.
            String message = objectName + " at line " + expr.getLocation().getLineNumber() + " in " + expr.getLocation().getSystemId();

            try {
                ExpressionCompiler.verify(cw, message, isDebugByteCode());
            } catch (IllegalStateException e) {
                for (Operand o : expr.operands()) {
                    Expression e2 = o.getChildExpression();
                    System.err.println("Trying to compile " + e2.toString());
                    compileToByteCode(e2, e2.toString(), evaluationModes);
                }
            }
            // makeClass adds the collected static fields, loads the class, assigns the fields and
            // pops the class pushed above.
            Class<?> generated = makeClass(cw, className);
            GeneratedCode gc;
            try {
                // A fresh instance receives the configuration and is wrapped with the source
                // expression in a CompiledExpression that records the generated class name.
                gc = (GeneratedCode) generated.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            gc.setConfiguration(config);
            CompiledExpression compiledExpression = new CompiledExpression(expr, gc);
            compiledExpression.setClassName(className);
            return compiledExpression;

        } catch (VerifyError | ClassFormatError | RuntimeException e) {

            // Only the class stack is popped on this path; the caught error may come from ASM,
            // from class loading or from verification.
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        }
    }

    private void handleCodeGeneratorException(String objectName, Throwable e) {
        // Builds the message, adding the failing expression's line and system id when a
        // CannotCompileException carries one.
        String message = e.getMessage();
        if (e instanceof CannotCompileException) {
            Expression exp = ((CannotCompileException) e).getExpression();
            if (exp != null) {
                Location loc = exp.getLocation();
                message += " at " + loc.getLineNumber() + " of " + loc.getSystemId();
            }
        }
        // Recoverable CannotCompileExceptions are dropped silently; other failures become an
        // AssertionError when assertions or debug mode are on, a logged warning when timing is on,
        // and are otherwise ignored so the interpreter takes over.
        if ((!(e instanceof CannotCompileException)) ||
                !((CannotCompileException) e).isRecoverable()) {
            if (Configuration.isAssertionsEnabled() || isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + message);
                e.printStackTrace(System.err);
                throw new AssertionError(e);
            } else if (config.isTiming()) {
                config.getLogger().warning("Cannot compile " + objectName + "(" + message + ") - using interpreter");
            }
        }
    }

    /**
     * Visit an expression, given that its iterate() method is to be called
     *
     * @param expr The expression to be visited
     */

    public void compileToIterator(Expression expr) throws CannotCompileException {
        // The compiler is chosen from the expression as given, possibly a ByteCodeCandidate
        // wrapper, and only then is the wrapper replaced by its base expression, which is what the
        // compiler is handed; the other compileTo methods follow the same order.
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToIterator(this, expr);
    }

    /**
     * Visit an expression in push mode
     *
     * @param expr The expression to be visited
     */
    public void compileToPush(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToPush(this, expr);
    }


    /**
     * Visit an expression, given that its evaluateItem() method is to be called
     *
     * @param expr The expression to be visited
     */
    public void compileToItem(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToItem(this, expr);
    }


    /**
     * Visit an expression, given that its effective boolean value is required
     *
     * @param expr The expression to be visited
     */
    public void compileToBoolean(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToBoolean(this, expr);
    }


    /**
     * Visit an expression in such a way that it pushes a primitive value without boxing
     *
     * @param expr The expression to be visited
     * @param c    the Java class to be left on the stack
     */

    public void compileToPrimitive(Expression expr, Class<?> c) throws CannotCompileException {
        // Equivalent to the three-argument overload with a null OnEmpty.
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToPrimitive(this, expr, c, null);
    }

    private ExpressionCompiler getExpressionCompiler(Expression expr) throws CannotCompileException {
        return ExpressionCompilerMap.getExpressionCompiler(expr, this);
    }

    public boolean isInRangeForInt(Expression exp) {
        // True only when bounds are known and both fit in an int: bounds [0, 100] give true, [0,
        // 2147483648] give false, and null bounds, meaning unknown, give false.
        IntegerValue[] bounds = exp.getIntegerBounds();
        return (bounds != null && bounds[0].compareTo((long) Integer.MIN_VALUE) >= 0 && bounds[1].compareTo((long) Integer.MAX_VALUE) <= 0);
    }

    public boolean isInRangeForLong(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        // Same test against the long range; unknown bounds still give false.
        return (bounds != null && bounds[0].compareTo(Long.MIN_VALUE) >= 0 && bounds[1].compareTo(Long.MAX_VALUE) <= 0);
    }


    public void compileToPrimitive(Expression expr, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        ExpressionCompiler comp = getExpressionCompiler(expr);
        if (expr instanceof ByteCodeCandidate) {
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        comp.compileToPrimitive(this, expr, requiredClass, onEmpty);
    }


    /**
     * Get the currently active generator.
     *
     * @return the current generator.
     */

    public Generator getCurrentGenerator() {
        // Reads the top method entry directly, so calling this with no method in progress throws
        // EmptyStackException.
        return currentMethods.peek().currentGenerator;
    }

    public void popCurrentMethodInfo() {
       // Labels of the finished method are checked before its entry is discarded.
       currentMethods.peek().checkLabels();
       currentMethods.pop();
    }

    public void generateGetContext() {
        GeneratedMethodInfo gci = currentMethods.peek();
        // Loads the context with loadArg or loadLocal according to how pushNewMethodInfo recorded
        // it; initNewMethod relies on the local case.
        if (gci.isContextVariableAnArgument()) {
            getCurrentGenerator().loadArg(gci.getContextVariablePosition());
        } else {
            getCurrentGenerator().loadLocal(gci.getContextVariablePosition());
        }
    }

    /**
     * Generate bytecode that pushes the currently-active Outputter onto the operand stack.
     * This method may only be called in push mode.
     */

    public void generateGetOutputter() {
        GeneratedMethodInfo gci = currentMethods.peek();
        // A position of -1 means no Outputter is available in the current method, which the base
        // entry from pushNewMethodInfo or initNewMethod sets outside push mode.
        if (gci.getOutputterPosition() == -1) {
            throw new AssertionError();
        }
        getCurrentGenerator().loadArgOrLocal(gci.getOutputterPosition());
    }

    public void generateDynamicError(String message,
                                     String errorCode,
                                     SourceLocator locator,
                                     boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        // Pushes message, error code, system id, line number and type-error flag in the order of
        // the makeXPathException parameters, then throws the exception that call returns.
        ga.push(message);
        ga.push(errorCode);
        pushLocation(locator, ga);
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException",
                String.class, String.class, String.class, int.class, boolean.class);
        ga.throwException();
    }

    public void generateParameterizedDynamicError(MessageBuilder builder,
                                                  String errorCode,
                                                  SourceLocator locator,
                                                  boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        // The builder must leave the message String on the operand stack, taking the place of the
        // constant message pushed by generateDynamicError.
        builder.generateErrorMessage();
        ga.push(errorCode);
        pushLocation(locator, ga);
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException",
                String.class, String.class, String.class, int.class, boolean.class);
        ga.throwException();
    }


    private void pushLocation(SourceLocator locator, Generator ga) {
        // Without a locator, a null system id and line -1 are pushed, keeping the argument count
        // and types the same.
        if (locator != null) {
            ga.push(locator.getSystemId());
            ga.push(
                    locator.getLineNumber());
        } else {
            ga.pushNull();
            ga.push(-1);
        }
    }

    public Class<?> makeClass(ClassWriter writer, String className) {
        ClassVisitor cv = writer;
        cv = makeAnnotatedTraceClassVisitor(cv, className);
        // The top class entry must be the class being finished, because its static fields are the
        // ones added and assigned below.
        if (!getCurrentClass().className.equals(className)) {
            throw new AssertionError(getCurrentClass().className + " != " + className);
        }

        // Add static fields
        for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
            // Each collected value becomes a public static field typed by its recorded class, with
            // no initial value; it stays null until assigned after loading.
            cv.visitField(ACC_PUBLIC | ACC_STATIC, staticVar.name,
                    Type.getType(staticVar.classVar).getDescriptor(), null, null).visitEnd();
        }

        cv.visitEnd();
        byte[] classFile = writer.toByteArray();

        // The loader comes from the platform object in Version and is kept in myClassLoader for
        // later classes.
        if (myClassLoader == null) {
            myClassLoader = Version.platform.makeGeneratedClassLoader(config, getClass());
        }
        try {
            ((GeneratedClassLoader) myClassLoader).registerClass(className, classFile);
            // The class bytes are registered under the class name and then loaded by that name
            // from the same loader.
            Class<?> myClass = myClassLoader.loadClass(className);
            // Init the class, which needs to run the byte code generated in the <init> method
            // to initialize the class.
            myClass.newInstance();

            for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
                try {
                    // Static fields are assigned by reflection only after the class is loaded and
                    // first instantiated, so generated code that reads them must run after
                    // makeClass returns.
                    myClass.getField(staticVar.name).set(null, staticVar.object);
                } catch (NoSuchFieldException ex) {
                    System.out.println(staticVar.name + " NoSuchException error");
                    String classStr = new String(classFile, StandardCharsets.UTF_8);
                    System.out.println(classStr);
                    throw new AssertionError(ex);
                }
            }
            // This pop balances the pushNewClassInfo made by compileToByteCode or
            // compileAtomicValidator on success.
            currentClasses.pop();
            return myClass;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public StaticVariableInfo allocateStaticVariableInfo(Object value) {

        // A value already stored in the current class, by identity-wrapper equality, reuses its
        // field instead of adding another.
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(value);
        if (getCurrentClass().staticVarsMap.get(oiw) != null) {
            return getCurrentClass().staticVarsMap.get(oiw);
        } else {
            String name =
                    value.getClass().getSimpleName();
            // Field names come from the simple class name with any array suffix removed, plus an n
            // prefix and a unique number: a value of class Item[] with number 12 gives nItem12.
            if (value.getClass().getSimpleName().endsWith("[]")) {
                name = "n" + name.substring(0, name.length() - 2) + getUniqueNumber();

            } else {
                name = "n" + name + getUniqueNumber();

            }
            StaticVariableInfo
                    staticVariableInfo = new StaticVariableInfo();
            staticVariableInfo.name = name;
            Class<?> staticClass = value.getClass();
            // Walks up from classes whose name starts with gen_ to the first ancestor without that
            // prefix, and that ancestor becomes the declared field type.
            while (staticClass.getName().startsWith("gen_")) {
                // Found a generated class use the super
                staticClass = staticClass.getSuperclass();
            }
            staticVariableInfo.classVar = staticClass;

            staticVariableInfo.object = value;
            getCurrentClass().staticVarsMap.put(oiw, staticVariableInfo);
            return staticVariableInfo;
        }
    }

    private void appendJavaName(String local, StringBuilder sb) {
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            // Characters not allowed in Java identifiers are replaced: a slash becomes _Slash_ and
            // anything else a single underscore.
            if (!Character.isJavaIdentifierPart(c)) {
                if (c == '/') {
                    sb.append("_Slash_");
                } else {
                    sb.append('_');
                }
            } else {
                sb.append(c);
            }
        }
    }

    public String makeValidJavaName(String name) {
        // Spaces are removed and the result cut to 256 characters before characters are mapped, so
        // "a/b-c d" becomes a_Slash_b_cd and slash expansion can make the result longer than 256
        // characters.
        name = name.replaceAll(" ", "");
        if (name.length() > 256) {
            name = name.substring(0, 256);
        }
        StringBuilder sb = new StringBuilder(name.length());
        appendJavaName(name, sb);
        return sb.toString();
    }

    public ClassVisitor makeAnnotatedTraceClassVisitor(ClassVisitor cv, String className) {
        // Only in display mode is the visitor wrapped in a TraceClassVisitor that prints the class
        // as it is written; otherwise it is returned unchanged.
        if (isDisplayByteCode()) {
            PrintWriter pw = createPrintWriter(className + ".txt");
            cv = new TraceClassVisitor(cv, pw);
        }
        return cv;
    }


    /**
     * Compile an atomic validator
     *
     * @param type  The UserAtomicType object that represents the type
     * @param rules Conversion rules to be used for this type
     * @return the type validator
     */

    public AtomicTypeValidator compileAtomicValidator(UserAtomicType type, ConversionRules rules)
            throws CannotCompileException {
        // Like compileToByteCode, the limit is checked before any code is generated.
        checkMaxClassesLimit();
        String objectName;
        if (type.isAnonymousType()) {
            // Anonymous types have no type name, so their description supplies the base of the
            // class name.
            objectName = type.getDescription();
        } else {
            objectName = type.getTypeName().getDisplayName();
        }
        try {

            ClassWriter cw = new ClassWriter(computeFlags);
            ClassVisitor cv = cw;
            // The TYPE_ prefix and a unique number keep names distinct even when two types share a
            // display name.
            String className = "TYPE_" + makeValidJavaName(objectName) + "_" + getUniqueNumber();
            cv = makeAnnotatedTraceClassVisitor(cv, className);
            // The generated class extends AtomicTypeValidator, whose no-argument constructor is
            // called from the generated constructor.
            cv.visit(V1_5, ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/simtype/AtomicTypeValidator", new String[0]);
            pushNewClassInfo(className, GeneratedCode.class, cw);

            Method m = Method.getMethod("void <init> ()");
            Generator ga = new Generator(ACC_PUBLIC, m, false, cv);
            ga.loadThis();
            ga.invokeConstructor(Type.getType(AtomicTypeValidator.class), m);
            ga.returnValue();
            ga.endMethod();

            m = Method.getMethod("net.sf.saxon.type.ValidationFailure validate(net.sf.saxon.str.UnicodeString)");
            ga = new Generator(ACC_PUBLIC, m, true, cv);
            // validate is an instance method whose first slot after this is the UnicodeString
            // argument, so the false here makes generateGetContext use loadLocal on slot 0.
            pushNewMethodInfo(ga, false, 0, -1);
            try {
                new AtomicTypeValidatorCompiler(type).compileAtomicValidator(this, rules);
            } catch (CannotCompileException e) {
                handleCodeGeneratorException(objectName, e);
                return null;
            }
            ga.returnValue();
            try {
                ga.endMethod();
            } catch (Exception e) {
                handleCodeGeneratorException(objectName, e);
                return null;
            }
            popCurrentMethodInfo();

            // End the class
            cv.visitEnd();
            ExpressionCompiler.verify(cw, objectName, isDebugByteCode());
            Class<?> generated = makeClass(cw, className);
            AtomicTypeValidator gc;
            try {
                gc = (AtomicTypeValidator) generated.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            return gc;

        } catch (UnsupportedOperationException e) {
            // An unsupported type is never rethrown, even in debug mode; the class entry is popped
            // and null tells the caller to fall back to the interpreter.
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);

            } else if (config.isTiming()) {
                config.getLogger().warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
            }
            currentClasses.pop();
            return null;
        } catch (VerifyError | ClassFormatError | RuntimeException e) {
            // Other failures are rethrown in debug mode after printing; otherwise they are logged
            // when timing is on and the method returns null after popping the class.
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else {
                if (config.isTiming()) {
                    config.getLogger().warning("Cannot compile " + objectName + "(" + e.getMessage() + ") - using interpreter");
                }
            }
            currentClasses.pop();
            return null;
        }
    }

    public void checkMaxClassesLimit() throws CannotCompileException{
        // The counter is compared before incrementing, so with maxClasses 10000 the calls seeing 0
        // through 10000 pass, which is 10001 classes, and the next call throws.
        if (classCounter++ > maxClasses){
            throw new CannotCompileException("Too many compiled classes", true);
        }
    }
}
