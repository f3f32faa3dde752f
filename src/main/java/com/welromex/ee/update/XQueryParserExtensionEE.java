/*
 * Adds the XQuery Update grammar, revalidation declarations, schema imports and the map/array
 * deep-update syntax to the PE parser extension. When the constructor's updating flag is set,
 * parseExtendedExprSingle checks the leading keyword or keyword pair and hands parsing to the
 * matching static method of UpdateParser; in every other case the superclass parses the
 * expression. A revalidation declaration stores its mode on the QueryModule, and UpdateParser
 * later reads that mode when it builds a copy-modify expression. Schema imports are first turned
 * into Source objects, one import at a time. All of them are then compiled together by one shared
 * SchemaCompiler.
 */
package com.welromex.ee.update;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.expr.DeepUpdate2;
import com.welromex.expr.UpdateTarget;
import com.welromex.expr.XQueryParserExtensionPE;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LookupAllExpression;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.PrecompiledSchemaSource;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * This class extends the PE parser extension with operations that need
 * Saxon EE: namely, loading the schema declarations from schema imports.
 * It also implements the XQuery update syntax.
 */

@SuppressWarnings("Duplicates")
public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    /**
     * Copied from the constructor's updating flag. It controls both whether update expressions are
     * recognised and whether checkXQueryUpdate rejects update-only prolog declarations.
     */
    private boolean acceptUpdateSyntax = false;
    /**
     * Remembers that a revalidation declaration has been seen, so a second declaration in the same
     * prolog fails with XUST0003.
     */
    private boolean foundRevalidationDeclaration = false;
    /**
     * The parser instance this extension was built for; in the code shown it is used only to turn
     * a schema import's offset into an error location.
     */
    private XQueryParser parser;
    /**
     * May be null at construction. If so, processSchemaImports creates it on first use and keeps
     * it, so later imports reuse the same compiler; gatherSources also passes it to
     * SchemaReader.getSource.
     */
    private SchemaCompiler schemaCompiler;

    public XQueryParserExtensionEE(XQueryParser parser, boolean updating, SchemaCompiler schemaCompiler) {
        acceptUpdateSyntax = updating;
        this.parser = parser;
        this.schemaCompiler = schemaCompiler;
    }

    /**
     * Always builds a LookupAllExpression on lhs; the required result type and the question-mark
     * flag are not consulted.
     */
    @Override
    public Expression lookupStar(Expression lhs, SequenceType resultType, boolean previousTokenWasQuestionMark) {
        return new LookupAllExpression(lhs);
    }

    @Override
    public void parseRevalidationDeclaration(XQueryParser p) throws XPathException {
        // A revalidation declaration is update syntax, so it is rejected when the query was not
        // compiled as updating.
        checkXQueryUpdate(p);
        if (foundRevalidationDeclaration) {
            p.grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        // The mode name is mapped to a numeric code stored on the module: strict gives 1, lax
        // gives 2 and skip gives 4.
        String mode = p.readName();
        int val;
        if ("strict".equals(mode)) {
            val = 1;
        } else if ("lax".equals(mode)) {
            val = 2;
        } else if ("skip".equals(mode)) {
            val = 4;
        } else {
            p.grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            // Gives val a value on this path so Java's definite-assignment rule is met, because
            // the compiler does not treat the grumble call as ending the method.
            val = 4;  // dummy value
        }
        ((QueryModule)p.getStaticContext()).setRevalidationMode(val);
    }

    @Override
    public void parseUpdatingFunctionDeclaration(XQueryParser p) throws XPathException {
        // The rest of the declaration is parsed as an ordinary function declaration carrying
        // exactly one updating annotation.
        p.parseFunctionDeclaration(AnnotationList.singleton(
                    new Annotation(Annotation.UPDATING),
                    p.getStaticContext().getConfiguration()));
    }

    @Override
    protected Expression parseExtendedExprSingle(XPathParser p) throws XPathException {
        // Most update forms are matched on a keyword pair, such as insert followed by node, rather
        // than on the first word alone. An expression that merely begins with a name such as
        // delete is therefore left to the normal grammar; copy alone is enough to start a
        // copy-modify expression.
        if (acceptUpdateSyntax) {
            if (p.isKeyword("copy")) {
                return UpdateParser.parseTransformExpression(p);
            } else if (p.isKeywordPair("insert", "node")) {
                return UpdateParser.parseInsertExpression(p);
            } else if (p.isKeywordPair("insert", "nodes")) {
                return UpdateParser.parseInsertExpression(p);
            } else if (p.isKeywordPair("delete", "node")) {
                return UpdateParser.parseDeleteExpression(p);
            } else if (p.isKeywordPair("delete", "nodes")) {
                return UpdateParser.parseDeleteExpression(p);
            } else if (p.isKeywordPair("replace", "node")) {
                return UpdateParser.parseReplaceNodeExpression(p);
            } else if (p.isKeywordPair("replace", "value")) {
                return UpdateParser.parseReplaceValueExpression(p);
            } else if (p.isKeywordPair("rename", "node")) {
                return UpdateParser.parseRenameExpression(p);
            }
        }
        // Reached when update syntax is disabled or no update keyword matched, so those words are
        // parsed as ordinary XQuery.
        return super.parseExtendedExprSingle(p);
    }

    private void checkXQueryUpdate(XPathParser p) throws XPathException {
        if (!acceptUpdateSyntax) {
            p.grumble("XQuery update syntax encountered in a non-updating query");
        }
    }

    /**
     * Process all the schema imports in the Prolog.
     * @param module      the module currently being parsed
     * @param schemaImports the schema imports to be compiled
     * @throws net.sf.saxon.trans.XPathException if schema compilation fails
     */

    @Override
    public void processSchemaImports(QueryModule module, List<XQueryParser.Import> schemaImports) throws XPathException {
        Configuration config = module.getConfiguration();
        try {
            // A missing licence for schema import is reported as a static error with code XTSE1650
            // instead of a licence exception.
            config.checkLicensedFeature(4, "import schema", module.getPackageData().getLocalLicenseId());
        } catch (LicenseException err) {
            throw new XPathException(err).withErrorCode("XTSE1650");
        }
        if (schemaCompiler == null) {
            // Save the schema compiler so it can be reused for later imports
            schemaCompiler = new SchemaCompiler((EnterpriseConfiguration) module.getConfiguration());
        }

        // Sources from every import are collected first, so that a single loadSources call
        // compiles them together into one schema.
        List<Source> sources = new ArrayList<>();
        for (XQueryParser.Import schemaImport : schemaImports) {
            try {
                gatherSources(module, schemaImport, sources);
            } catch (XPathException ex) {
                // Adds the position of the failing import to the error when the error has no
                // location of its own.
                throw ex.maybeWithLocation(parser.makeLocation(schemaImport.offset));
            }
        }
        // Raised when no import produced a source, for example when every location hint returned
        // null without throwing.
        if (sources.isEmpty()) {
            throw new XPathException(
                    "No schema imports could be found at the supplied locations", "XQST0059");
        }

        PreparedSchema schema = schemaCompiler.loadSources(sources);
        // The compiled schema is recorded in the package data as the module's imported schema.
        module.getPackageData().setImportedSchema("", schema);
    }

    private void gatherSources(QueryModule env, XQueryParser.Import schemaImport, List<Source> sources) throws XPathException {
        try {
            Configuration config = env.getConfiguration();
            // The namespace is trimmed, and a null result is treated as the empty namespace before
            // it is turned into a NamespaceUri.
            String namespace = Whitespace.trim(schemaImport.namespaceURI.toString());
            if (namespace == null) {
                namespace = "";
            } else {
                namespace = namespace.trim();
            }
            NamespaceUri targetNamespace = NamespaceUri.of(namespace);

            // See if the schema has been pre-loaded

            Schema preLoaded = env.getUserQueryContext().getPreLoadedSchema();
            // A pre-loaded schema that already covers the namespace is used in preference to any
            // location hints.
            if (preLoaded != null && preLoaded.includesTargetNamespace(targetNamespace)) {
                sources.add(new PrecompiledSchemaSource(preLoaded));
            } else {
                // The XML, XSI and FN namespaces use schemas built into the configuration, so any
                // location hints for them are ignored.
                if (targetNamespace == NamespaceUri.XML) {
                    sources.add(new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForXmlNamespace()));
                } else if (targetNamespace == NamespaceUri.SCHEMA_INSTANCE) {
                    sources.add(new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForXsiNamespace()));
                } else if (targetNamespace == NamespaceUri.FN) {
                    sources.add(new PrecompiledSchemaSource(((EnterpriseConfiguration) config).getSchemaForFnNamespace()));
                } else {
                    // An import that is not pre-loaded and not built in needs at least one
                    // location hint; otherwise XQST0059 is raised.
                    if (schemaImport.locationURIs.isEmpty()) {
                        throw new XPathException(
                                "Unable to locate any schema for target namespace " + schemaImport.namespaceURI, "XQST0059");
                    }
                    // Each hint is tried in turn, and a failing hint only produces an SXWN9000
                    // warning. With hints a and b, if a fails and b succeeds, only a warning
                    // results. If both fail, b's exception is thrown, because no source was added
                    // and lastException holds the most recent failure.
                    SchemaException lastException = null;
                    int sourcesBefore = sources.size();
                    for (String hint : schemaImport.locationURIs) {
                        try {
                            Source source = SchemaReader.getSource(env.getStaticBaseURI(), hint, schemaCompiler, targetNamespace);
                            if (source != null) {
                                AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
                                // The source is marked with the target namespace that this import
                                // requires.
                                as.setRequiredTargetNamespace(targetNamespace);
                                sources.add(as);
                            }
                        } catch (SchemaException ex) {
                            env.issueWarning(ex.getMessage(), "SXWN9000", Loc.NONE);
                            lastException = ex;
                        }
                    }
                    if (sources.size() == sourcesBefore && lastException != null) {
                        throw lastException;
                    }
                }
            }
        } catch (SchemaException err) {
            // Schema failures from any step are converted into XPathException for the caller.
            throw XPathException.makeXPathException(err);
        }
    }

    @Override
    public Expression parseDeepUpdateExpression(XQueryParser parser) throws XPathException {
        parser.getTokenizer();
        // The deep-update syntax is only allowed when XPath 4.0 syntax is enabled.
        if (!parser.isAllowXPath40Syntax()) {
            // Disallow if 4.0 not enabled
            parser.grumble("update map/array syntax requires 4.0 to be enabled");
        }
        // Moves past the update keyword to the map or array keyword that names the kind of target.
        parser.nextToken();
        UpdateTarget target;
        if (parser.isKeyword("map")) {
            target = UpdateTarget.MAP;
        } else if (parser.isKeyword("array")) {
            target = UpdateTarget.ARRAY;
        } else {
            parser.grumble("Expected 'map' or 'array' after 'update'");
            return null;
        }
        // Steps past map or array. Three expressions are then parsed in order: the root, the part
        // named after replace, and the value given after with.
        parser.nextToken();
        Expression rootExpr = parser.parseExprSingle();
        parser.readKeyword("replace");
        Expression selectExpr = parser.parseExprSingle();
        parser.readKeyword("with");
        Expression actionExpr = parser.parseExprSingle();
        return new DeepUpdate2(target, rootExpr, selectExpr, actionExpr);
    }

}
