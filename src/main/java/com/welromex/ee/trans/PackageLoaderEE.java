/*
 * Reads a saved package back into expressions, extending the base loader in three ways. Functions
 * whose flags carry certain letters become streamable. Schemas embedded in the package are
 * imported, or shared by role. A static table maps element names to builders that read each
 * element's attributes and child expressions and construct the matching expression. The streaming
 * builder also queues completion actions on the loader, so its final expression tree is only
 * settled after loading finishes.
 */
package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.GeneralEqualityEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.update.CopyModifyExpression;
import com.welromex.ee.update.DeleteExpression;
import com.welromex.ee.update.InsertExpression;
import com.welromex.ee.update.InsertPosition;
import com.welromex.ee.update.RenameExpression;
import com.welromex.ee.update.ReplaceNodeExpression;
import com.welromex.ee.update.ReplaceValueExpression;
import com.welromex.ee.xtupdate.SaxonInsert;
import com.welromex.trans.ArrayInstr;
import com.welromex.trans.ArrayMemberInstr;
import com.welromex.trans.PackageLoaderPE;

import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodePredicateLambda;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;

public class PackageLoaderEE extends PackageLoaderPE {

    public PackageLoaderEE(EnterpriseConfiguration config) {
        super(config);
    }

    /**
     * Make a user-defined function allowing for a suffix representing special properties
     *
     * @param flags
     */
    @Override
    protected UserFunction makeFunction(String flags) {
        // Any one of the letters A, I, F, S, D or C anywhere in the flags selects a streamable
        // function. For example "FC" matches, while "N" falls through to the base loader's choice.
        if (flags.matches(".*[AIFSDC].*")) {
            return new StreamableUserFunction();
        } else {
            return super.makeFunction(flags);
        }
    }

    @Override
    protected void readSchemata(NodeInfo packageElement, Map<String, Schema> usedSchemata) throws XPathException {
        // Only children in the schema namespace are treated as embedded schemas; other children
        // are ignored here.
        Iterable<NodeInfo> scmElements = packageElement.children(
                NodePredicateLambda.of(node -> ((NodeInfo)node).getNamespaceUri().equals(NamespaceUri.SCM)));
        for (NodeInfo varElement : scmElements) {
            String role = varElement.getAttributeValue(NamespaceUri.NULL, "role");
            // A missing role attribute means the default role, the empty string, which is also the
            // key used to look up shared schemas.
            if (role == null) {
                role = "";
            }
            // A schema already loaded for this role is reused rather than rebuilt; a null map
            // means every embedded schema is imported afresh.
            if (usedSchemata != null && usedSchemata.containsKey(role)) {
                // Share a PreparedSchema already loaded for this role

                PreparedSchema ps = (PreparedSchema) usedSchemata.get(role);
                ((StylesheetPackage) getPackStack().peek()).setImportedSchema(role, ps);
            } else {
                // Either branch registers the schema on the package at the top of the loader's
                // package stack, so this must run while that package is being loaded.
                PreparedSchema ps = PreparedSchema.importComponentsFrom(varElement.asActiveSource(), getConfiguration());
                ((StylesheetPackage) getPackStack().peek()).setImportedSchema(role, ps);
            }
        }
    }

    /*
     * Register the loader routines for the kernel element names specific to the enterprise edition.
     */
    static {

        // Each entry maps an element's local name to a builder taking the loader and the element.
        // Children are fetched either by role name or by position, as first or second child
        // expression.
        eMap.put("arrayInstr", (loader, element) -> {
            Expression forEach = loader.getExpressionWithRole(element, "forEach");
            Expression select = loader.getExpressionWithRole(element, "select");
            return new ArrayInstr(forEach, select);
        });

        eMap.put("arrayMember", (loader, element) -> {
            Expression child = loader.getFirstChildExpression(element);
            return new ArrayMemberInstr(child);
        });

        eMap.put("copyModify", (loader, element) -> {
            // The val attribute is decoded into a validation code, and the copy bindings are
            // attached after construction instead of being passed to the constructor.
            int validation = Validation.getCode(element.getAttributeValue(NamespaceUri.NULL, "val"));
            Expression bindings = loader.getExpressionWithRole(element, "bindings");
            Expression update = loader.getExpressionWithRole(element, "modify");
            Expression returnExp = loader.getExpressionWithRole(element, "return");
            CopyModifyExpression c = new CopyModifyExpression(update, returnExp, validation);
            c.setCopyBindings(bindings);
            return c;
        });

        eMap.put("delete", (loader, element) -> {
            Expression select = loader.getFirstChildExpression(element);
            return new DeleteExpression(select);
        });

        eMap.put("gcEE", (loader, element) -> {
            String opAtt = element.getAttributeValue(NamespaceUri.NULL, "op");
            // The op attribute names the operator, and the comp attribute is turned by the loader
            // into the atomic comparer that is installed after construction.
            OperatorSymbol op = getOperator(opAtt);
            Expression lhs = loader.getFirstChildExpression(element);
            Expression rhs = loader.getSecondChildExpression(element);
            String compAtt = element.getAttributeValue(NamespaceUri.NULL, "comp");
            AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
            GeneralComparison gc = new GeneralEqualityEE(lhs, op, rhs);
            gc.setAtomicComparer(comp);
            return gc;
        });

        eMap.put("indexedFilter", (loader, element) -> {
            Expression lhs = loader.getFirstChildExpression(element);
            Expression rhs = loader.getSecondChildExpression(element);
            String useAtt = element.getAttributeValue(NamespaceUri.NULL, "use");
            // The two children must be a variable reference and a comparison, or the casts fail. A
            // use value of "left" sets the flag; any other value, or no attribute, clears it.
            return new IndexedFilterExpression((VariableReference) lhs, (ComparisonExpression) rhs, "left".equals(useAtt));
        });

        eMap.put("indexedFilter2", (loader, element) -> {
            Expression base = loader.getExpressionWithRole(element, "base");
            Expression use = loader.getExpressionWithRole(element, "use");
            Expression search = loader.getExpressionWithRole(element, "search");
            String compAtt = element.getAttributeValue(NamespaceUri.NULL, "comp");
            AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
            String flags = element.getAttributeValue(NamespaceUri.NULL, "flags");
            // Untyped conversion is on only if the flags attribute exists and contains "u".
            boolean convertUntyped = flags != null && flags.contains("u");
            return new IndexedFilterExpression(base, use, search, comp, convertUntyped);
        });

        eMap.put("indexedLookup", (loader, element) -> {
            // This builder always throws, so any package containing this element fails to load.
            throw new XPathException("indexedLookup expression is no longer supported: please recompile stylesheet");
        });

        eMap.put("insert", (loader, element) -> {
            int constructionMode = loader.getIntegerAttribute(element, "constructionMode");
            String positionAtt = element.getAttributeValue(NamespaceUri.NULL, "position");
            // The literal "into" maps straight to INTO; every other value is decoded by
            // SaxonInsert.interpretPosition.
            InsertPosition position = positionAtt.equals("into") ? InsertPosition.INTO : SaxonInsert.interpretPosition(positionAtt);
            String flags = element.getAttributeValue(NamespaceUri.NULL, "flags");
            Expression source = loader.getFirstChildExpression(element);
            Expression target = loader.getSecondChildExpression(element);
            // Flag letters "i" and "p" become the two boolean arguments. Unlike the rename and
            // replace builders, this one expects the flags attribute to be present.
            return new InsertExpression(source, target, position, constructionMode, flags.contains("i"), flags.contains("p"));
        });

        eMap.put("rename", (loader, element) -> {
            Expression target = loader.getFirstChildExpression(element);
            Expression namer = loader.getSecondChildExpression(element);
            String flags = element.getAttributeValue(NamespaceUri.NULL, "flags");
            return new RenameExpression(target, namer, null, null, flags != null && flags.contains("i"));
        });

        eMap.put("replaceNodes", (loader, element) -> {
            // Here constructionMode is a validation name decoded by Validation.getCode, whereas
            // the insert builder reads the same-named attribute as an integer.
            int constructionMode = Validation.getCode(element.getAttributeValue(NamespaceUri.NULL, "constructionMode"));
            Expression target = loader.getFirstChildExpression(element);
            Expression replacement = loader.getSecondChildExpression(element);
            String flags = element.getAttributeValue(NamespaceUri.NULL, "flags");
            return new ReplaceNodeExpression(target, replacement, constructionMode, flags != null && flags.contains("i"));
        });

        eMap.put("replaceValue", (loader, element) -> {
            Expression target = loader.getFirstChildExpression(element);
            Expression replacement = loader.getSecondChildExpression(element);
            return new ReplaceValueExpression(target, replacement);
        });

        eMap.put("stream", (loader, element) -> {
            // The streaming requirement is checked before any attribute or child is read.
            loader.needsEELicense("streaming");
            int valSpecified = loader.getIntegerAttribute(element, "validation");
            // A result of Integer.MIN_VALUE is treated as no validation given and becomes STRIP;
            // any other value is used as the code.
            int validation = valSpecified == Integer.MIN_VALUE ? Validation.STRIP : valSpecified;
            SchemaType schemaType = null;
            StructuredQName typeAtt = loader.getQNameAttribute(element, "schemaType");
            // A schemaType attribute overrides that choice. The type is looked up in the loader's
            // schema and validation becomes by-type.
            if (typeAtt != null) {
                schemaType = loader.getSchema().getSchemaType(typeAtt);
                validation = Validation.BY_TYPE;
            }
            ParseOptions options = loader.getConfiguration().getParseOptions()
                    .withSchemaValidationMode(validation)
                    .withSchema(loader.getSchema())
                    .withTopLevelType(schemaType);
            Expression body = loader.getExpressionWithRole(element, "body");
            Expression href = loader.getExpressionWithRole(element, "href");
            StreamInstr inst = new StreamInstr(href, body, options);

            String flags = element.getAttributeValue(NamespaceUri.NULL, "flags");
            // With the "s" flag, the space-stripping rule is taken from the top-level package only
            // when completion actions run, not while this element is read.
            if (flags != null && flags.contains("s")) {
                loader.addCompletionAction(() ->
                        inst.setSpaceStrippingRule(loader.getTopLevelPackage()
                                .getSpaceStrippingRule()));
            }

            String accumulatorNames = element.getAttributeValue(NamespaceUri.NULL, "accum");
            processAccumulatorList(loader, inst, accumulatorNames);

            // Wrapping the instruction in a one-member block gives the completion action a fixed
            // node to replace, whatever parent later takes it in.
            Block block = new Block(new Expression[]{inst});
            loader.addCompletionAction(() -> {
                // prepareForStreaming may return a different expression. If the block has a
                // parent, the operand holding the block is repointed to that result, dropping the
                // block. Otherwise the result replaces the block's single member, but only when it
                // differs from the original instruction.
                Expression e2 = inst.prepareForStreaming((PackageData) loader.getPackStack().peek());
                Expression parent = block.getParentExpression();
                if (parent != null) {
                    Operand op = ExpressionTool.findOperand(parent, block);
                    if (op != null) {
                        op.setChildExpression(e2);
                    }
                } else if (e2 != inst) {
                    block.getOperanda()[0].setChildExpression(e2);
                }
            });
            return block;
        });

        eMap.put("switch", (loader, element) -> {
            SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
            // The collation comes from the coll attribute, the value child is the expression
            // tested against each case, and default is the fallback action.
            info.collation = loader.getConfiguration().getCollation(element.getAttributeValue(NamespaceUri.NULL, "coll"));
            info.commonlhs = loader.getExpressionWithRole(element, "value");
            info.defaultAction = loader.getExpressionWithRole(element, "default");
            // Each child whose local name is case, in any namespace, adds one pair. Its first
            // child must be a literal holding an atomic value and its second is the action, so
            // values and actions stay aligned by index.
            for (NodeInfo caseNode : element.children(NodePredicateLambda.of(n -> ((NodeInfo) n).getLocalPart().equals("case")))) {
                Expression val = loader.getFirstChildExpression(caseNode);
                AtomicValue av = (AtomicValue) ((Literal) val).getGroundedValue();
                info.values.add(av);
                info.actions.add(loader.getSecondChildExpression(caseNode));
            }
            // The index is built once, after every case is in place, so it sees the full value
            // list.
            info.makeIndex();
            return new SwitchExpression(info);
        });

    }

}
