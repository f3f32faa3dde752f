package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.XSLImportSchemaEE;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.XSLImportSchema;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.PrecompiledSchemaSource;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;

/**
 * Enterprise edition override of PrincipalStylesheetModule. The class loads, and merges, any
 * xsl:import-schema declarations in a stylesheet; it checks the streamability of attribute sets;
 * and it indexes global variables by their initializer expressions so that equivalent variables
 * can be recognized.
 */
public class PrincipalStylesheetModuleEE extends PrincipalStylesheetModule {

    /**
     * Map whose keys are expressions used to initialize global variables, and whose values are
     * the corresponding global variables. Used to recognize situations where two variables have
     * the same initializer expression, so that one can be used as a substitute for the other.
     */
    private final Map<Expression, GlobalVariable> indexOfVariablesByInitializer = new HashMap<>();

    /**
     * Create a PrincipalStylesheetModule
     */
    public PrincipalStylesheetModuleEE(XSLPackage node) throws XPathException {
        super(node);
    }

    /**
     * Import any schema components appearing in the stylesheet as top-level elements
     *
     * @throws XPathException if schema import fails (e.g. schema contains errors)
     */

    @Override
    protected void importSchemata() throws XPathException {

        // Now combine the schemas supplied with the stylesheet using xsl:import-schema,
        // and the schemas explicitly or implicitly supplied by the calling API

        CompilerInfo compilerInfo = getRootElement().getCompilation().getCompilerInfo();
        // Preloaded schemata are installed first, under their own roles. A schema compiled below
        // for the same role replaces them.
        Map<String, Schema> preloadedSchemata = compilerInfo.getPreLoadedSchemata();
        Set<String> roles = new HashSet<>();

        // Install the preloaded schemas into the package

        for (Map.Entry<String, Schema> entry : preloadedSchemata.entrySet()) {
            getStylesheetPackage().setImportedSchema(entry.getKey(), entry.getValue());
            roles.add(entry.getKey());
        }

        // If there are any xsl:import-schema elements, or if there were preloaded schemas,
        // compile them into one schema per role

        boolean importsSchemas = false;
        for (ComponentDeclaration decl : topLevel) {
            if (decl.getSourceElement() instanceof XSLImportSchema) {
                XSLImportSchema xis = (XSLImportSchema) decl.getSourceElement();
                importsSchemas = true;
                // A declaration without a role is recorded under the empty role, so it shares a
                // source list with a preloaded schema of that role.
                roles.add(xis.getSchemaRole() == null ? "" : xis.getSchemaRole());
            }
        }
        if (importsSchemas || !preloadedSchemata.isEmpty()) {

            EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
            Map<String, List<Source>> schemaRoles = new HashMap<>();
            Map<String, Integer> namespacePrecedences = new HashMap<>();

            // The schemas supplied using API calls are placed at the beginning of the list

            for (String role : roles) {
                // Every role gets a list, even an empty one. A precompiled preloaded schema is
                // placed first in its role's list.
                List<Source> sources = new ArrayList<>();
                if (preloadedSchemata.get(role) != null) {
                    sources.add(new PrecompiledSchemaSource(preloadedSchemata.get(role)));
                }
                schemaRoles.put(role, sources);
            }

            if (importsSchemas) {

                // Add the sources of the schemas requested using xsl:import-schema

                for (int i=topLevel.size()-1; i >= 0; i--) {
                    ComponentDeclaration decl = topLevel.get(i);
                    if (decl.getSourceElement() instanceof XSLImportSchemaEE) {
                        XSLImportSchemaEE imp = (XSLImportSchemaEE) decl.getSourceElement();
                        String role = imp.getSchemaRole();
                        if (role == null) {
                            role = "";
                        }
                        List<Source> externalSources = schemaRoles.get(role);
                        boolean externallySupplied = false;
                        // A namespace already covered by a preloaded schema of the same role is
                        // not imported again from the declaration.
                        for (Source extSource : externalSources) {
                            if (extSource instanceof PrecompiledSchemaSource) {
                                PrecompiledSchemaSource ss = (PrecompiledSchemaSource) extSource;
                                if (ss.getSchema().includesTargetNamespace(
                                        NamespaceUri.of(imp.getTargetNamespace()))) {
                                    externallySupplied = true;
                                }
                            }
                        }
                        if (!externallySupplied) {
                            // The key combines role and namespace. For example, role "r" with
                            // namespace "urn:a" gives "r ~ urn:a".
                            String rolePlusNamespace = role + " ~ " + imp.getTargetNamespace();
                            Integer existingPrec = namespacePrecedences.get(rolePlusNamespace);
                            // Equal or higher precedence adds another source. Sources accepted
                            // earlier for the same key stay in the list.
                            if (existingPrec == null || (existingPrec <= decl.getPrecedence())) {
                                namespacePrecedences.put(rolePlusNamespace, decl.getPrecedence());
                                List<Source> sourceList = schemaRoles.computeIfAbsent(role, k -> new ArrayList<>());
                                SchemaCompiler schemaCompiler = new SchemaCompiler(config);
                                Source source = imp.asSource(schemaCompiler);
                                if (source != null) {
                                    sourceList.add(source);
                                }
                            }
                        }
                    }
                }
            }

            PreparedSchema aggregateSchema = null;

            // Roles whose source list is empty are skipped and keep whatever schema was installed
            // for them above.
            for (Map.Entry<String, List<Source>> entry : schemaRoles.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    SchemaCompiler schemaCompiler = new SchemaCompiler(config);
                    PreparedSchema schemaForRole = null;
                    try {
                        schemaForRole = schemaCompiler.loadSources(entry.getValue());
                    } catch (SchemaException e) {
                        // Load failures are reported with XTSE0220.
                        throw e.maybeWithErrorCode("XTSE0220");
                    }
                    // The merged aggregate only checks that schemata from different roles are
                    // compatible. Each role still gets its own schema, and the aggregate itself is
                    // not stored.
                    if (aggregateSchema != null) {
                        try {
                            aggregateSchema = PreparedSchema.merge(aggregateSchema, schemaForRole);
                        } catch (SchemaException e) {
                            throw new XPathException("Schemas imported in different roles must be compatible. " + e.getMessage(), "XTSE0220");
                        }
                    } else {
                        aggregateSchema = schemaForRole;
                    }
                    getStylesheetPackage().setImportedSchema(entry.getKey(), schemaForRole);
                }
            }
        }
    }

    /**
     * Check that an attribute-set declared streamable is actually streamable, reporting
     * a static error if it is not.
     *
     * @param attributeSet the attribute-set to be checked
     */

    @Override
    protected void checkStreamability(AttributeSet attributeSet) {
        List<String> reasons = new ArrayList<>();
        Expression body = attributeSet.getBody();
        // An attribute set with no body is not checked.
        if (body != null) {
            ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)getConfiguration().makeContextItemStaticInfo(
                    AnyItemType.INSTANCE, Optionality.OPTIONAL);
            info.setContainer(attributeSet);
            PostureAndSweep postureAndSweep =
                    Streamability.getStreamability(body, info, reasons);
            // Any posture other than GROUNDED counts as not streamable.
            if (postureAndSweep.getPosture() != Posture.GROUNDED) {
                String message = "Attribute set " + attributeSet.getObjectName().getDisplayName() +
                        " is declared streamable but is not actually streamable. ";
                // Each reason from the analysis is appended on its own indented line.
                for (String s : reasons) {
                    message += "\n    " + s;
                }
                XPathException err = new XPathException(message, "XTSE3430");
                err.setLocator(attributeSet);
                compileError(err);
            }
        }
    }

    /**
     * Test whether a global variable may be substituted by another variable having an equivalent
     * initializer. This is true only if it has an initializer, is not assignable, is not a parameter,
     * and the initializer does not depend on the static context (dependency bit 0x800).
     *
     * @param variable the global variable
     * @return true if the global variable is reusable
     */

    private static boolean isVariableReusable(GlobalVariable variable) {
        Expression select = variable.getBody();

        return select != null
                && !variable.isAssignable()
                && !(variable instanceof GlobalParam)
                && (select.getDependencies() & 0x800) == 0;
    }

    /**
     * Add a global variable to the stylesheet.
     *
     * @param variable the global variable to be added
     */

    @Override
    public void addGlobalVariable(GlobalVariable variable) {
        super.addGlobalVariable(variable);
        // Add the global variable to an index of global variables with reusable initializer expressions
        if (isVariableReusable(variable)) {
            // The map relies on Expression equality and hashing. When two reusable variables have
            // equal initializers, the one added later replaces the earlier entry.
            indexOfVariablesByInitializer.put(variable.getBody(), variable);
        }
    }

    @Override
    public GlobalVariable getEquivalentVariable(Expression select) {
        // Returns null when no reusable variable with an equal initializer has been added.
        return indexOfVariablesByInitializer.get(select);
    }
}
