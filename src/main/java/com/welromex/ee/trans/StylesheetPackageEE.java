package com.welromex.ee.trans;

import com.welromex.ee.extfn.js.IXSL3FunctionSet;
import com.welromex.ee.extfn.js.IXSLFunctionSet;
import com.welromex.ee.extfn.js.JSFunctionLibrary;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.DecimalSymbols;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.value.DateTimeValue;

/**
 * Saxon-EE version of a compiled stylesheet package
 */
public class StylesheetPackageEE extends StylesheetPackage {

    /**
     * Set once by setFallbackToNonStreaming and never reset in this class.
     */
    private boolean fallbackToNonStreaming = false;
    private boolean justInTimeCompilation = false;
    /**
     * Both stay null while the package is exportable; a non-null message makes every export
     * attempt fail.
     */
    private String errorMessageOnExport;
    private String errorCodeOnExport;


    public StylesheetPackageEE(Configuration config) {
        super(config);
    }

    /**
     * Say that fallback should be made to non-streaming processing
     */
    @Override
    public void setFallbackToNonStreaming() {
        // declare all modes and accumulators as being non-streamable
        for (Mode m : getRuleManager().getAllNamedModes()) {
            m.setStreamable(false);
        }
        // The loop above covers named modes only, so the unnamed mode has to be switched off on
        // its own.
        getRuleManager().getUnnamedMode().setStreamable(false);
        // Accumulators are downgraded too, so no component is left declared streamable after
        // fallback.
        for (Accumulator acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.setDeclaredStreamable(false);
        }
        fallbackToNonStreaming = true;
    }

    /**
     * Ask whether fallback is to be made to non-streaming processing
     */
    @Override
    public boolean isFallbackToNonStreaming() {
        return fallbackToNonStreaming;
    }

    /**
     * Ask whether just-in-time compilation is used (for XSLT packages only).
     */
    @Override
    public boolean isJustInTimeCompilation() {
        return justInTimeCompilation;
    }

    /**
     * Say whether just-in-time compilation is used (for XSLT packages only).
     */
    @Override
    public void setJustInTimeCompilation(boolean justInTimeCompilation) {
        this.justInTimeCompilation = justInTimeCompilation;
    }

    /**
     * Mark the package as not exportable, because it contains some construct that cannot be
     * exported (is not yet implemented in export/import).
     *
     * @param message   the message to report if export is attempted
     * @param errorCode the error code to report if export is attempted
     */

    @Override
    public void markNonExportable(String message, String errorCode) {
        // A later call replaces the earlier message and code; only the last reason is reported.
        errorMessageOnExport = message;
        errorCodeOnExport = errorCode;
    }

    /**
     * Export a package to a supplied ExpressionPresenter.
     *
     * @param presenter the class responsible for creating the XML
     */

    @Override
    public void export(ExpressionPresenter presenter) throws XPathException {

        // The license is checked before anything is written, so an unlicensed call leaves the
        // presenter untouched.
        if (!config.isLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XSLT)) {
            throw new XPathException("Exporting a package requires a Saxon-EE license");
        }

        presenter.setDefaultNamespace(NamespaceUri.SAXON_XSLT_EXPORT);
        ExpressionPresenter.ExportOptions options = presenter.getOptions();
        // Fresh maps for every export. The top package always gets id 0. Used packages are
        // numbered depth-first in order of first encounter: if A uses B and C, and B uses D, then
        // A=0, B=1, D=2, C=3.
        options.componentMap = new HashMap<>();
        options.packageMap = new HashMap<>();
        options.packageMap.put(this, 0);
        export(presenter, true);
        // Only the public entry point closes the presenter; the recursive export never does.
        presenter.close();
    }

    /**
     * Add the function library for basic ixsl:xx-yy functions
     *
     * @param functionLibrary the function library
     */
    @Override
    protected void addIxslFunctionLibrary(FunctionLibraryList functionLibrary) {
        functionLibrary.addFunctionLibrary(IXSLFunctionSet.getInstance());
        functionLibrary.addFunctionLibrary(new JSFunctionLibrary());
    }

    /**
     * Add the function library for XSLT-3.0 ixsl extension functions
     *
     * @param functionLibrary the function library
     */
    @Override
    protected void addIxsl3FunctionLibrary(FunctionLibraryList functionLibrary) {
        functionLibrary.addFunctionLibrary(IXSL3FunctionSet.getInstance());
        functionLibrary.addFunctionLibrary(new JSFunctionLibrary());
    }

    @Override
    protected void addStubFunctionLibrary(FunctionLibrary stubFunctions) {
        getFunctionLibrary().addFunctionLibrary(stubFunctions);
    }

    /**
     * Export this package, and any used packages not yet exported, to a supplied ExpressionPresenter
     *
     * @param presenter the class responsible for creating the XML
     * @param topLevel determines whether this is a top-level call
     */

    private void export(ExpressionPresenter presenter, boolean topLevel) throws XPathException {

        // This is checked at every level, so a non-exportable used package aborts the whole
        // export. Output for enclosing packages may already have been written by then.
        if (errorMessageOnExport != null) {
            throw new XPathException("Stylesheet package cannot be exported: " + errorMessageOnExport, errorCodeOnExport);
        }

        ExpressionPresenter.ExportOptions options = presenter.getOptions();
        Map<Component, Integer> componentIdMap = options.componentMap;
        Map<StylesheetPackage, Integer> packageIdMap = options.packageMap;

        presenter.startElement("package");

        // The caller must register this package in the map first, otherwise unboxing a null fails.
        // The public export and the used-package loop both do this.
        int packageId = packageIdMap.get(this);

        // Namespace declarations and license details go only on the outermost package element.
        // Used packages are written as children of it, inside this element, before its end tag.
        if (topLevel) {
            presenter.emitAttribute("when", DateTimeValue.now().getStringValue());
            presenter.namespace("fn", NamespaceUri.FN);
            presenter.namespace("xs", NamespaceUri.SCHEMA);
            presenter.namespace("vv", NamespaceUri.SAXON_GENERATED_VARIABLE);
            presenter.namespace("java-type", NamespaceUri.JAVA_TYPE);
            String dmk = getConfiguration().getLicenseFeature("DMK");
            if (dmk != null) {
                presenter.emitAttribute("dmk", dmk);

            }
            String expiry = getConfiguration().getLicenseFeature("Expiration");
            String evaluation = getConfiguration().getLicenseFeature("Evaluation");
            // An expiry attribute is written only when an expiry exists, is not "never", and
            // Evaluation is not "no".
            if (expiry != null && !(expiry.equals("never") || evaluation.equals("no"))) {
                // license with an expiry date, used in evaluation mode
                presenter.emitAttribute("expiry", expiry);
            }
        }
        presenter.emitAttribute("id", "" + packageId);
        if (getPackageName() != null) {
            presenter.emitAttribute("name", getPackageName());
        }
        presenter.emitAttribute("version", "" + getHostLanguageVersion());

        // An unnamed default mode is left implicit; only a named default mode is written out.
        if (getDefaultMode() != null && !(getDefaultMode().getStructuredQName().equals(Mode.UNNAMED_MODE_NAME))) {
            presenter.emitAttribute("defaultMode", getDefaultMode().getStructuredQName());
        }

        if (isDeclaredModes()) {
            presenter.emitAttribute("declaredModes", "1");
        }

        if (isStripsTypeAnnotations()) {
            presenter.emitAttribute("stripType", "1");
        }

        if (getPackageVersion() != null) {
            presenter.emitAttribute("packageVersion", getPackageVersion().toString());
        }

        if (isSchemaAware()) {
            presenter.emitAttribute("schemaAware", "1");
        }

        presenter.emitAttribute("saxonProduct", Version.getProductName() + "-" + config.getEditionCode());
        presenter.emitAttribute("saxonVersion", Version.getProductVersion());
        presenter.emitAttribute("buildDateTime", DateTimeValue.now().getStringValue());
        presenter.emitAttribute("target", presenter.getOptions().target);
        presenter.emitAttribute("targetVersion", "" + presenter.getOptions().targetVersion);
        presenter.emitAttribute("relocatable", isRelocatable() ? "true" : "false");
        presenter.emitAttribute("implicit", isImplicitPackage() ? "true" : "false");
        presenter.emitAttribute("edition", "EE");

        // Used packages not already exported

        for (StylesheetPackage used : getUsedPackages()) {
            // The map check exports each package once, even when several packages use it, and
            // stops endless recursion between packages.
            if (!packageIdMap.containsKey(used)) {
                packageIdMap.put(used, packageIdMap.size());
                ((StylesheetPackageEE) used).export(presenter, false);
            }
        }

        // The global context requirement is written for the top package only.
        if (topLevel && globalContextRequirement != null) {
            globalContextRequirement.export(presenter);
        }

        if (isSchemaAware()) {
            Map<String, Schema> schemata = getImportedSchemata();
            for (Map.Entry<String, Schema> entry : schemata.entrySet()) {
                String role = entry.getKey();
                Schema schema = entry.getValue();
                // Only PreparedSchema instances are serialized; any other Schema implementation is
                // skipped without notice.
                if (schema instanceof PreparedSchema ps) {
                    SchemaModelSerializer sms = new SchemaModelSerializer(ps, presenter, false);
                    sms.serialize(role);
                }
            }
        }


        // The components

        for (Component c : getComponentIndex().values()) {
            // Which components count as part of the package API is decided by needToExport below.
            if (needToExport(c)) {
                c.export(presenter, componentIdMap, packageIdMap);
            }
        }

        // Hidden components

        for (Component c : hiddenComponents) {
            if (needToExport(c)) {
                c.export(presenter, componentIdMap, packageIdMap);
            }
        }

        // Overridden components

        presenter.startElement("overridden");
        // Overridden components are exported unconditionally, without the needToExport filter.
        for (Component c : overriddenComponents.values()) {
            c.export(presenter, componentIdMap, packageIdMap);
        }
        presenter.endElement();

        // Index of keys

        keyManager.exportKeys(presenter, componentIdMap);

        // Accumulators

        exportAccumulators(presenter, componentIdMap);

        // Output formats

        exportOutputProperties(presenter);

        // Character maps

        exportCharacterMaps(presenter);

        // Whitespace stripping rules

        if (stripperRules != null) {
            stripperRules.export(presenter);
        }

        // Decimal formats

        exportDecimalFormats(presenter);

        presenter.endElement();
    }

    /**
     * Test whether a given component should be exported
     *
     * @param c the given component
     * @return true if the component should be regarded as part of the package's API
     */

    private boolean needToExport(Component c) {
        if (c.getVisibility() == Visibility.HIDDEN) {
            // A hidden component is kept only if its base component, followed recursively, would
            // be kept. A hidden component with no base is dropped.
            return c.getBaseComponent() != null && needToExport(c.getBaseComponent());
        } else if (overriddenComponents.containsKey(c.getActor().getSymbolicName())) {
            return true;
        } else if (c.getVisibility() == Visibility.PRIVATE) {
            // Private components are exported only when their actor reports itself as exportable.
            return c.getActor().isExportable();
        } else {
            return true;
        }
    }

    /**
     * Export details of output formats
     *
     * @param presenter the expression presenter used to display the output
     */

    private void exportOutputProperties(ExpressionPresenter presenter) {
        presenter.startElement("output");
        // The unnamed output definition is always written, even when it has no properties.
        exportOutputDefinition(defaultOutputProperties, presenter);
        presenter.endElement();
        for (Map.Entry<StructuredQName, Properties> namedProps : namedOutputProperties.entrySet()) {
            StructuredQName defName = namedProps.getKey();
            presenter.startElement("output");
            presenter.emitAttribute("name", defName);
            exportOutputDefinition(namedProps.getValue(), presenter);
            presenter.endElement();
        }
    }

    /**
     * Export details of character maps
     */

    private void exportCharacterMaps(ExpressionPresenter presenter) {
        for (CharacterMap cm : getCharacterMapIndex()) {
            cm.export(presenter);
        }
    }

    /**
     * Export details of a named output format
     *
     * @param properties the properties of the format
     * @param presenter  the expression presenter used for output
     */

    private void exportOutputDefinition(Properties properties, ExpressionPresenter presenter) {
        for (String name : properties.stringPropertyNames()) {
            presenter.startElement("property");
            // A name starting with "{" is in Clark form. The "Q" prefix turns it into EQName form,
            // so "{u}x" becomes "Q{u}x".
            String key = name.startsWith("{") ? "Q" + name : name;
            presenter.emitAttribute("name", key);
            String val = properties.getProperty(name);
            if (key.equals("use-character-maps")) {
                // Names inside this value get the same conversion: "{u}a {u}b" becomes "Q{u}a
                // Q{u}b".
                val = val.replace("{", "Q{");
            }
            presenter.emitAttribute("value", val);
            presenter.endElement();
        }
    }

    /**
     * Export details of decimal formats
     *
     * @param presenter the expression presenter used for output
     */

    private void exportDecimalFormats(ExpressionPresenter presenter) {
        DecimalFormatManager dfm = getDecimalFormatManager();
        // The default format is exported with a null name; named formats follow, each with its own
        // name.
        dfm.getDefaultDecimalFormat().export(null, presenter);
        for (StructuredQName qn : dfm.getDecimalFormatNames()) {
            DecimalSymbols symbols = dfm.getNamedDecimalFormat(qn);
            symbols.export(qn, presenter);
        }
    }

    /**
     * Export details of accumulators
     *
     * @param presenter        the expression presenter used for output
     * @param componentIdMap   give access to immediate-id for the components
     * @throws XPathException if export fails for any reason
     */

    private void exportAccumulators(ExpressionPresenter presenter, Map<Component, Integer> componentIdMap) throws XPathException {
        for (Accumulator acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.export(presenter, componentIdMap);
        }
    }

}
