// Stand-in for the engine class IndependentContext: only what this project calls.
package net.sf.saxon.sxpath;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.ItemType;

public class IndependentContext implements StaticContext {

    private final Configuration config;
    private final PackageData packageData;
    private final Map<StructuredQName, XPathVariable> variables = new HashMap<>();
    private NamespaceResolver namespaceResolver = NamespaceMap.emptyMap();
    private NamespaceUri defaultElementNamespace = NamespaceUri.NULL;
    private String baseURI;
    private int xpathLanguageLevel = 31;
    private boolean backwardsCompatible;
    /**
     * This stays null until setFunctionLibrary is called, while Saxon's context starts with a
     * default function library.
     */
    private FunctionLibrary functionLibrary;
    /**
     * The handler is stored but never invoked here, so warnings go nowhere.
     */
    private BiConsumer<String, Location> warningHandler;

    public IndependentContext(Configuration config) {
        this.config = config;
        this.packageData = new PackageData(config);
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public PackageData getPackageData() {
        return packageData;
    }

    public void setSchemaAware(boolean aware) {
        packageData.setSchemaAware(aware);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public void declareNamespace(String prefix, NamespaceUri uri) {
        NamespaceMap map = namespaceResolver instanceof NamespaceMap ? (NamespaceMap) namespaceResolver : NamespaceMap.emptyMap();
        namespaceResolver = map.put(prefix, uri);
    }

    public void setDefaultElementNamespace(NamespaceUri uri) {
        defaultElementNamespace = uri;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getStaticBaseURI() {
        return baseURI;
    }

    public void setXPathLanguageLevel(int level) {
        xpathLanguageLevel = level;
    }

    @Override
    public int getXPathVersion() {
        return xpathLanguageLevel;
    }

    public void setBackwardsCompatibilityMode(boolean compatible) {
        backwardsCompatible = compatible;
    }

    public void setFunctionLibrary(FunctionLibrary library) {
        functionLibrary = library;
    }

    public void setWarningHandler(BiConsumer<String, Location> handler) {
        warningHandler = handler;
    }

    public interface CodedWarningHandler {
        void warning(String message, String errorCode, Location location);
    }

    /**
     * The error code is dropped: the adapted handler always receives null as its code, unlike
     * Saxon, which passes the warning's code through.
     */
    public void setWarningHandler(CodedWarningHandler handler) {
        warningHandler = (message, location) -> handler.warning(message, null, location);
    }

    public XPathVariable declareVariable(StructuredQName name) {
        return variables.computeIfAbsent(name, XPathVariable::new);
    }

    public XPathVariable declareVariable(NamespaceUri uri, String localName) {
        return declareVariable(new StructuredQName("", uri, localName));
    }

    private ItemType requiredContextItemType;
    private Location containingLocation;

    public void setRequiredContextItemType(ItemType type) {
        requiredContextItemType = type;
    }

    public ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }

    public void setContainingLocation(Location location) {
        containingLocation = location;
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    @Override
    public FunctionLibrary getFunctionLibrary() {
        return functionLibrary;
    }

    @Override
    public Location getContainingLocation() {
        return containingLocation;
    }

    @Override
    public NamespaceUri getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    @Override
    public boolean isInBackwardsCompatibleMode() {
        return backwardsCompatible;
    }
}
