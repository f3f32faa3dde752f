/*
 * Chooses the ExpressionCompiler for a Saxon expression node. getExpressionCompiler first unwraps
 * ByteCodeCandidate and ConsumingOperand wrappers. It then handles system function calls, already
 * compiled expressions and IterateInstr by their Java type, and only after that looks up the name
 * from getExpressionName in a static table filled once at class initialization. Names that resolve
 * to no entry fall back to a compiler for Callable expressions or to one that leaves the
 * expression interpreted. Table entries are single instances reused by every lookup, whereas the
 * CompiledExpression, IterateInstr and fallback branches create a new compiler on each call.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AdjacentTextNodeMergerCompiler;
import com.welromex.ee.bytecode.AnalyzeStringCompiler;
import com.welromex.ee.bytecode.AndExpressionCompiler;
import com.welromex.ee.bytecode.ApplyImportsCompiler;
import com.welromex.ee.bytecode.ApplyTemplatesCompiler;
import com.welromex.ee.bytecode.ArithmeticCompiler;
import com.welromex.ee.bytecode.AtomicSequenceConverterCompiler;
import com.welromex.ee.bytecode.AtomizerCompiler;
import com.welromex.ee.bytecode.AttributeGetterCompiler;
import com.welromex.ee.bytecode.AxisExpressionCompiler;
import com.welromex.ee.bytecode.BlockCompiler;
import com.welromex.ee.bytecode.BreakInstrCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CallTemplateCompiler;
import com.welromex.ee.bytecode.CallableExpressionCompiler;
import com.welromex.ee.bytecode.CardinalityCheckerCompiler;
import com.welromex.ee.bytecode.CastExpressionCompiler;
import com.welromex.ee.bytecode.CastableExpressionCompiler;
import com.welromex.ee.bytecode.ChooseCompiler;
import com.welromex.ee.bytecode.CommentCompiler;
import com.welromex.ee.bytecode.CompareToIntegerConstantCompiler;
import com.welromex.ee.bytecode.CompareToStringConstantCompiler;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.CompiledExpressionCompiler;
import com.welromex.ee.bytecode.ComputedAttributeCompiler;
import com.welromex.ee.bytecode.ComputedElementCompiler;
import com.welromex.ee.bytecode.ConditionalSorterCompiler;
import com.welromex.ee.bytecode.ContextItemCompiler;
import com.welromex.ee.bytecode.CopyCompiler;
import com.welromex.ee.bytecode.DocumentInstrCompiler;
import com.welromex.ee.bytecode.DocumentSorterCompiler;
import com.welromex.ee.bytecode.EmptyTextNodeRemoverCompiler;
import com.welromex.ee.bytecode.EquivalenceComparisonCompiler;
import com.welromex.ee.bytecode.ErrorExpressionCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.FLWORExpressionCompiler;
import com.welromex.ee.bytecode.FilterExpressionCompiler;
import com.welromex.ee.bytecode.FirstItemExpressionCompiler;
import com.welromex.ee.bytecode.FixedAttributeCompiler;
import com.welromex.ee.bytecode.FixedElementCompiler;
import com.welromex.ee.bytecode.ForEachGroupCompiler;
import com.welromex.ee.bytecode.ForExpressionCompiler;
import com.welromex.ee.bytecode.FunctionLiteralCompiler;
import com.welromex.ee.bytecode.FunctionSequenceCoercerCompiler;
import com.welromex.ee.bytecode.GeneralComparisonCompiler;
import com.welromex.ee.bytecode.HomogeneityCheckerCompiler;
import com.welromex.ee.bytecode.IdentityComparisonCompiler;
import com.welromex.ee.bytecode.IndexedFilterExpressionCompiler;
import com.welromex.ee.bytecode.InstanceOfCompiler;
import com.welromex.ee.bytecode.IntegerRangeTestCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.bytecode.IsLastExpressionCompiler;
import com.welromex.ee.bytecode.ItemCheckerCompiler;
import com.welromex.ee.bytecode.IterateInstrCompiler;
import com.welromex.ee.bytecode.JavaExtensionFunctionCallCompiler;
import com.welromex.ee.bytecode.LastItemExpressionCompiler;
import com.welromex.ee.bytecode.LetExpressionCompiler;
import com.welromex.ee.bytecode.LiteralCompiler;
import com.welromex.ee.bytecode.LocalParamBlockCompiler;
import com.welromex.ee.bytecode.LocalParamCompiler;
import com.welromex.ee.bytecode.LocalVariableReferenceCompiler;
import com.welromex.ee.bytecode.NamespaceConstructorCompiler;
import com.welromex.ee.bytecode.NegateExpressionCompiler;
import com.welromex.ee.bytecode.NextIterationCompiler;
import com.welromex.ee.bytecode.NextMatchCompiler;
import com.welromex.ee.bytecode.OrExpressionCompiler;
import com.welromex.ee.bytecode.OuterForExpressionCompiler;
import com.welromex.ee.bytecode.PartialApplyCompiler;
import com.welromex.ee.bytecode.ProcessingInstructionCompiler;
import com.welromex.ee.bytecode.QuantifiedExpressionCompiler;
import com.welromex.ee.bytecode.RangeExpressionCompiler;
import com.welromex.ee.bytecode.ResultDocumentCompiler;
import com.welromex.ee.bytecode.RootExpressionCompiler;
import com.welromex.ee.bytecode.SimpleStepExpressionCompiler;
import com.welromex.ee.bytecode.SingletonAtomizerCompiler;
import com.welromex.ee.bytecode.SingletonIntersectExpressionCompiler;
import com.welromex.ee.bytecode.SlashExpressionCompiler;
import com.welromex.ee.bytecode.SortExpressionCompiler;
import com.welromex.ee.bytecode.SquareArrayConstructorCompiler;
import com.welromex.ee.bytecode.StaticFunctionCallCompiler;
import com.welromex.ee.bytecode.SubscriptExpressionCompiler;
import com.welromex.ee.bytecode.SuppliedParameterReferenceCompiler;
import com.welromex.ee.bytecode.SwitchExpressionCompiler;
import com.welromex.ee.bytecode.TailCallLoopCompiler;
import com.welromex.ee.bytecode.TailExpressionCompiler;
import com.welromex.ee.bytecode.TraceExpressionCompiler;
import com.welromex.ee.bytecode.UseAttributeSetCompiler;
import com.welromex.ee.bytecode.UserFunctionCallCompiler;
import com.welromex.ee.bytecode.ValueComparisonCompiler;
import com.welromex.ee.bytecode.ValueOfCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.VennExpressionCompiler;

import java.util.HashMap;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.functions.ContextItemAccessorFunction;

/**
 * Class containing a mapping from expression names to the ExpressionCompiler for each supported XPath expression
 */
public class ExpressionCompilerMap {

    /**
     * Keyed by expression name. Being private, it is written only in the static initializer below
     * and read only in getExpressionCompiler. Several names share a compiler class, each with its
     * own instance: convert and convertUntyped, some and every, forEach and pathExpression, the
     * three value-of style instructions, and the three general set operators.
     */
    private final static HashMap<String, ExpressionCompiler> map = new HashMap<String, ExpressionCompiler>();

    static {
        // Keys must equal the strings that expressions return from getExpressionName. A key that
        // matches no such name is never reached, and an expression whose name has no key falls
        // back to the Callable or interpreted compiler.
        map.put("mergeAdj", new AdjacentTextNodeMergerCompiler());
        map.put("analyzeString", new AnalyzeStringCompiler());
        map.put("and-expression", new AndExpressionCompiler());
        map.put("xsl:apply-imports", new ApplyImportsCompiler());
        map.put("xsl:apply-templates", new ApplyTemplatesCompiler());
        map.put("arithmetic", new ArithmeticCompiler());
        map.put("attGetter", new AttributeGetterCompiler());
        // convert and convertUntyped below both use AtomicSequenceConverterCompiler.
        map.put("convert", new AtomicSequenceConverterCompiler());
        map.put("data", new AtomizerCompiler());
        map.put("axisStep", new AxisExpressionCompiler());
        map.put("sequence", new BlockCompiler());
        map.put("xsl:break", new BreakInstrCompiler());
        map.put("xsl:call-template", new CallTemplateCompiler());
        map.put("CheckCardinality", new CardinalityCheckerCompiler());
        map.put("cast", new CastExpressionCompiler());
        map.put("castable", new CastableExpressionCompiler());
        map.put("choose", new ChooseCompiler());
        map.put("xsl:comment", new CommentCompiler());
        map.put("compareToInt", new CompareToIntegerConstantCompiler());
        map.put("compareToString", new CompareToStringConstantCompiler());
        map.put("xsl:attribute", new ComputedAttributeCompiler());
        map.put("xsl:element", new ComputedElementCompiler());
        map.put("conditionalSort", new ConditionalSorterCompiler());
        map.put("convertUntyped", new AtomicSequenceConverterCompiler());
        map.put("dot", new ContextItemCompiler());
        map.put("xsl:copy", new CopyCompiler());
        map.put("xsl:document", new DocumentInstrCompiler());
        map.put("docOrder", new DocumentSorterCompiler());
        map.put("emptyTextNodeRemover", new EmptyTextNodeRemoverCompiler());
        map.put("equivalent", new EquivalenceComparisonCompiler());
        map.put("errorExpr", new ErrorExpressionCompiler());
        map.put("FLWOR", new FLWORExpressionCompiler());
        map.put("filter", new FilterExpressionCompiler());
        map.put("first", new FirstItemExpressionCompiler());
        map.put("att", new FixedAttributeCompiler());
        map.put("element", new FixedElementCompiler());
        // forEach is compiled by the same class as pathExpression further down.
        map.put("forEach", new SlashExpressionCompiler());
        map.put("xsl:for-each-group", new ForEachGroupCompiler());
        map.put("for", new ForExpressionCompiler());
        map.put("namedFunctionRef", new FunctionLiteralCompiler());
        map.put("fnCoercer", new FunctionSequenceCoercerCompiler());
        map.put("GeneralComparison", new GeneralComparisonCompiler());
        map.put("homCheck", new HomogeneityCheckerCompiler());
        map.put("nodeComparison", new IdentityComparisonCompiler());
        map.put("indexedFilter", new IndexedFilterExpressionCompiler());
        map.put("instance", new InstanceOfCompiler());
        map.put("intRangeTest", new IntegerRangeTestCompiler());
        map.put("isLast", new IsLastExpressionCompiler());
        map.put("treatAs", new ItemCheckerCompiler());
        map.put("xsl:iterate", new IterateInstrCompiler());
        map.put("javaCall", new JavaExtensionFunctionCallCompiler());
        map.put("lastOf", new LastItemExpressionCompiler());
        map.put("let", new LetExpressionCompiler());
        map.put("literal", new LiteralCompiler());
        map.put("param", new LocalParamCompiler());
        map.put("params", new LocalParamBlockCompiler());
        map.put("locVarRef", new LocalVariableReferenceCompiler());
        map.put("xsl:namespace", new NamespaceConstructorCompiler());
        map.put("minus", new NegateExpressionCompiler());
        map.put("xsl:next-iteration", new NextIterationCompiler());
        map.put("xsl:next-match", new NextMatchCompiler());
        map.put("or-expression", new OrExpressionCompiler());
        map.put("outerFor", new OuterForExpressionCompiler());
        map.put("partialApply", new PartialApplyCompiler());
        map.put("xsl:processing-instruction", new ProcessingInstructionCompiler());
        // Both quantifiers share one compiler class, so the key alone does not tell that compiler
        // which quantifier it has.
        map.put("some", new QuantifiedExpressionCompiler());
        map.put("every", new QuantifiedExpressionCompiler());
        map.put("range", new RangeExpressionCompiler());
        map.put("xsl:result-document", new ResultDocumentCompiler());
        map.put("root", new RootExpressionCompiler());
        map.put("simpleStep", new SimpleStepExpressionCompiler());
        map.put("atomizeSingleton", new SingletonAtomizerCompiler());
        map.put("pathExpression", new SlashExpressionCompiler());
        map.put("sort", new SortExpressionCompiler());
        map.put("SquareArrayConstructor", new SquareArrayConstructorCompiler());
        map.put("staticFunctionCall", new StaticFunctionCallCompiler());
        map.put("subscript", new SubscriptExpressionCompiler());
        map.put("supplied", new SuppliedParameterReferenceCompiler());
        map.put("switch", new SwitchExpressionCompiler());
        // sysFuncCall is stored with a null compiler, which map.get cannot tell apart from a
        // missing key. A system function call that reaches the lookup, having no compiler name and
        // not being a ContextItemAccessorFunction, goes to the Callable or interpreted fallback.
        map.put("sysFuncCall", null);
        map.put("tailCallLoop", new TailCallLoopCompiler());
        map.put("tail", new TailExpressionCompiler());
        map.put("trace", new TraceExpressionCompiler());
        map.put("useAS", new UseAttributeSetCompiler());
        map.put("userFunctionCall", new UserFunctionCallCompiler());
        map.put("ValueComparison", new ValueComparisonCompiler());
        // xsl:text, xsl:value-of and xsl:number all share ValueOfCompiler.
        map.put("xsl:text", new ValueOfCompiler());
        map.put("xsl:value-of", new ValueOfCompiler());
        map.put("xsl:number", new ValueOfCompiler());
        map.put("varRef", new VariableReferenceCompiler());
        // union, intersect and except share the general Venn compiler.
        map.put("union", new VennExpressionCompiler());
        map.put("intersect", new VennExpressionCompiler());
        // singleton-intersect has its own compiler, separate from the one used by the other set
        // operators.
        map.put("singleton-intersect", new SingletonIntersectExpressionCompiler());
        map.put("except", new VennExpressionCompiler());
    }

    /**
     * Resolves in a fixed order: unwrapping, then type-specific branches, then the name table,
     * then the fallbacks. Within this method a null result can come only from the compiler
     * service's named lookup.
     */
    public static ExpressionCompiler getExpressionCompiler(Expression e, ICompilerService compiler) throws CannotCompileException {
        // Each wrapper kind is removed once and in this order. A ConsumingOperand inside a
        // ByteCodeCandidate is fully unwrapped, but a ByteCodeCandidate inside a ConsumingOperand
        // keeps its inner wrapper and is looked up under that wrapper's name.
        if (e instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)e).getBaseExpression();
        }
        if (e instanceof ConsumingOperand) {
            e = ((ConsumingOperand)e).getBaseExpression();
        }
        if (e instanceof SystemFunctionCall) {
            SystemFunctionCall fc = (SystemFunctionCall) e;
            // A target function that names its own compiler takes precedence over every other
            // rule. The lookup goes through the compiler service, so the ICompilerService passed
            // in must be a CompilerService or the cast fails with ClassCastException.
            String compilerName = fc.getTargetFunction().getCompilerName();
            if (compilerName != null) {
                return ((CompilerService)compiler).getNamedExpressionCompiler(compilerName);
            } else if (fc.getTargetFunction() instanceof ContextItemAccessorFunction) {
                // A context-item accessor is rewritten with its context item made explicit, and
                // the rewritten expression is resolved from scratch, so it can land in any branch,
                // including the name table.
                Expression exp = ((ContextItemAccessorFunction)fc.getTargetFunction()).makeContextItemExplicit();
                return getExpressionCompiler(exp, compiler);
            }
        } else if (e instanceof CompiledExpression) {
            // An already compiled expression gets a fresh CompiledExpressionCompiler and never
            // consults the table.
            return new CompiledExpressionCompiler();
        } else if (e instanceof IterateInstr) {
            // An IterateInstr never reaches the table; when its isCompilable flag is false it
            // stays interpreted.
            if (((IterateInstr)e).isCompilable()) {
                return new IterateInstrCompiler();
            } else {
                return new InterpretedExpressionCompiler();
            }
        }

        // Reached by every expression not settled above, including system function calls that have
        // no compiler name and are not context-item accessors.
        String expressionName = e.getExpressionName();
        ExpressionCompiler ec = map.get(expressionName);
        // A null entry covers both a missing key and the sysFuncCall entry. Callable expressions
        // get a dedicated compiler, and all others are left to the interpreter.
        if (ec == null) {
            if (e instanceof Callable) {
                return new CallableExpressionCompiler();
            } else {
                return new InterpretedExpressionCompiler();
            }
        } else {
            // Table compilers are shared, so every lookup of the same name returns the same
            // object.
            return ec;
        }
    }

}
