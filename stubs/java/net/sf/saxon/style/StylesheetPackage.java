// Stand-in for the engine class StylesheetPackage: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.packages.PackageVersion;
import net.sf.saxon.trans.rules.RuleManager;

public class StylesheetPackage extends PackageData {

    protected final Configuration config;

    public StylesheetPackage(Configuration config) {
        super(config);
        this.config = config;
    }

    private AccumulatorRegistry accumulatorRegistry;

    public AccumulatorRegistry getAccumulatorRegistry() {
        if (accumulatorRegistry == null) {
            accumulatorRegistry = config.makeAccumulatorRegistry();
        }
        return accumulatorRegistry;
    }

    private final FunctionLibraryList functionLibrary = new FunctionLibraryList();

    public FunctionLibraryList getFunctionLibrary() {
        return functionLibrary;
    }

    private final RuleManager ruleManager = new RuleManager();

    public RuleManager getRuleManager() {
        return ruleManager;
    }

    /**
     * This does nothing, so isFallbackToNonStreaming stays false.
     */
    public void setFallbackToNonStreaming() {
    }

    public boolean isFallbackToNonStreaming() {
        return false;
    }

    public boolean isJustInTimeCompilation() {
        return false;
    }

    /**
     * The argument is ignored, so isJustInTimeCompilation always gives false, unlike Saxon's
     * package, which keeps the value set.
     */
    public void setJustInTimeCompilation(boolean justInTimeCompilation) {
    }

    /**
     * Calls are ignored here; Saxon's package records that it cannot be exported.
     */
    public void markNonExportable(String message, String errorCode) {
    }

    public void export(ExpressionPresenter presenter) throws XPathException {
        throw new XPathException("Exporting a package requires a licensed edition");
    }

    protected void addIxslFunctionLibrary(FunctionLibraryList functionLibrary) {
    }

    protected void addIxsl3FunctionLibrary(FunctionLibraryList functionLibrary) {
    }

    protected void addStubFunctionLibrary(FunctionLibrary stubFunctions) {
    }

    /**
     * No code in this stub assigns these private fields, so their getters give null, false or
     * empty collections; Saxon's package holds the values set during compilation.
     */
    private String packageName;
    private PackageVersion packageVersion;
    private Mode defaultMode;
    private boolean declaredModes;
    private boolean stripsTypeAnnotations;
    private boolean relocatable;
    private boolean implicitPackage;
    private final List<StylesheetPackage> usedPackages = new ArrayList<>();
    private final Map<SymbolicName, Component> componentIndex = new HashMap<>();
    private final List<CharacterMap> characterMaps = new ArrayList<>();
    private final DecimalFormatManager decimalFormatManager = new DecimalFormatManager();

    protected GlobalContextRequirement globalContextRequirement;
    protected List<Component> hiddenComponents = new ArrayList<>();
    protected Map<SymbolicName, Component> overriddenComponents = new HashMap<>();
    protected SpaceStrippingRule stripperRules;
    protected Properties defaultOutputProperties = new Properties();
    protected Map<StructuredQName, Properties> namedOutputProperties = new HashMap<>();

    public String getPackageName() {
        return packageName;
    }

    public PackageVersion getPackageVersion() {
        return packageVersion;
    }

    public Mode getDefaultMode() {
        return defaultMode;
    }

    public boolean isDeclaredModes() {
        return declaredModes;
    }

    public boolean isStripsTypeAnnotations() {
        return stripsTypeAnnotations;
    }

    public boolean isRelocatable() {
        return relocatable;
    }

    public boolean isImplicitPackage() {
        return implicitPackage;
    }

    public List<StylesheetPackage> getUsedPackages() {
        return usedPackages;
    }

    public Map<SymbolicName, Component> getComponentIndex() {
        return componentIndex;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return stripperRules;
    }

    public Iterable<CharacterMap> getCharacterMapIndex() {
        return characterMaps;
    }

    public DecimalFormatManager getDecimalFormatManager() {
        return decimalFormatManager;
    }
}
