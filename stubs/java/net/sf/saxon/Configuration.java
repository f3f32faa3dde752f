// Stand-in for the engine class Configuration: only what this project calls.
package net.sf.saxon;

import java.io.OutputStream;
import java.lang.ref.Cleaner;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.java.CleanerProxy;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.FeatureData;
import net.sf.saxon.lib.FeatureIndex;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardErrorReporter;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.JavaRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsdCompiler;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.packages.PackageLoaderHE;
import net.sf.saxon.tree.tiny.TreeStatistics;
import net.sf.saxon.tree.util.DocumentNumberAllocator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MinimalSchema;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntPredicateProxy;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();
    private final ParseOptions parseOptions = new ParseOptions();

    public boolean isLicensedFeature(int feature) {
        return false;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public Object getInstance(String className) throws XPathException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XPathException(e);
        }
    }

    /**
     * The real Saxon engine builds a tree of the model named in the parse options, a TinyTree by
     * default; this stub parses through the JAXP identity transformer into a DOM, uses the options
     * only for their XMLReader, and wraps the DOM root in DOMNodeWrapper, so every tree it returns
     * is a DOM wrapper.
     */
    public TreeInfo buildDocumentTree(Source source, ParseOptions options) throws XPathException {
        if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() == null && options.getXMLReader() != null) {
            source = new SAXSource(options.getXMLReader(), ((SAXSource) source).getInputSource());
        }
        DOMResult result = new DOMResult();
        try {
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
        if (result.getNode() instanceof Document && source.getSystemId() != null) {
            ((Document) result.getNode()).setDocumentURI(source.getSystemId());
        }
        GenericTreeInfo tree = new GenericTreeInfo(this);
        tree.setRootNode(new DOMNodeWrapper(result.getNode()));
        tree.setSystemId(source.getSystemId());
        return tree;
    }

    private Object processor;
    private final SerializerFactory serializerFactory = new SerializerFactory();

    public Object getProcessor() {
        return processor;
    }

    public void setProcessor(Object processor) {
        this.processor = processor;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(this);
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public SequenceIterator getMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action) throws XPathException {
        return () -> {
            for (Item item; (item = base.next()) != null; ) {
                try {
                    Item mapped = action.mapItem(item);
                    if (mapped != null) {
                        return mapped;
                    }
                } catch (XPathException e) {
                    throw new UncheckedXPathException(e);
                }
            }
            return null;
        };
    }

    public static final class LicenseFeature {
        public static final int ENTERPRISE_XSLT = 2;
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        if (!isLicensedFeature(feature)) {
            throw new LicenseException("Requested feature (" + name + ") requires a licensed edition");
        }
    }

    private boolean lineNumbering;

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    private final TypeChecker typeChecker = new TypeChecker();

    /**
     * The backwardsCompatible argument is ignored and one shared TypeChecker is returned; Saxon
     * returns its XPath 1.0 compatibility checker when the argument is true.
     */
    public TypeChecker getTypeChecker(boolean backwardsCompatible) {
        return typeChecker;
    }

    public StaticQueryContext newStaticQueryContext() {
        return makeStaticQueryContext(true);
    }

    public PendingUpdateList newPendingUpdateList(Schema schema) {
        throw new UnsupportedOperationException("XQuery Update is not available in this configuration");
    }

    private final Logger logger = new Logger();
    private final TreeStatistics treeStatistics = new TreeStatistics();

    public Logger getLogger() {
        return logger;
    }

    public TreeStatistics getTreeStatistics() {
        return treeStatistics;
    }

    public static final int XSD10 = 10;
    public static final int XSD11 = 11;

    protected int xsdVersion = XSD11;
    private final ConversionRules conversionRules = new ConversionRules();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy(this);

    public int getXsdVersion() {
        return xsdVersion;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
    }

    public SerializationProperties obtainDefaultSerializationProperties() {
        return new SerializationProperties(new Properties());
    }

    public AccumulatorRegistry makeAccumulatorRegistry() {
        return new AccumulatorRegistry();
    }

    public Receiver makeStreamingTransformer(Mode mode, ParameterSet ordinaryParams, ParameterSet tunnelParams,
                                             Outputter output, XPathContext context) throws XPathException {
        throw new XPathException("Streaming requires the enterprise edition");
    }

    public Expression makeStreamInstruction(Expression hrefExp, Expression body, boolean streaming, ParseOptions options,
                                            PackageData packageData, Location location, RetainedStaticContext rsc)
            throws XPathException {
        throw new XPathException("The unstreamed xsl:source-document instruction is built by the host engine");
    }

    public boolean isStreamedNode(NodeInfo node) {
        return false;
    }

    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        return new UserFunction();
    }

    public InvalidityReportGenerator createValidityReporter() {
        throw new UnsupportedOperationException("Validation reports are produced by the schema-aware configuration");
    }

    static final String LICENSED_CONFIGURATION = "com.welromex.config.EnterpriseConfiguration";

    public static Configuration newLicensedConfiguration() {
        try {
            return (Configuration) Class.forName(LICENSED_CONFIGURATION).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the licensed configuration " + LICENSED_CONFIGURATION, e);
        }
    }

    public String getEditionCode() {
        return "HE";
    }

    public String getLicenseFeature(String name) {
        return null;
    }

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a licensed edition");
    }

    protected final Set<Integer> booleanFeatures = FeatureIndex.getBooleanFeatureCodes();
    private final Map<Integer, Object> featureValues = new HashMap<>();

    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        setFeature(FeatureIndex.getData(feature.code), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigurationProperty(Feature<T> feature) {
        return (T) getFeature(FeatureIndex.getData(feature.code));
    }

    public Object getConfigurationProperty(String name) {
        return getFeature(FeatureIndex.getData(name));
    }

    public void setConfigurationProperty(String name, Object value) {
        setFeature(FeatureIndex.getData(name), value);
    }

    public void setBooleanProperty(String name, boolean value) {
        setConfigurationProperty(name, value);
    }

    public int getSchemaValidationMode() {
        return getParseOptions().getSchemaValidationMode();
    }

    /**
     * A new namespace-aware JAXP parser is made on every call; Saxon instead honours a source
     * parser class set through its configuration feature.
     */
    public XMLReader getSourceParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getBooleanProperty(Feature<Boolean> feature) {
        return (Boolean) getFeature(FeatureIndex.getData(feature.code));
    }

    protected void setFeature(FeatureData feature, Object value) {
        if (feature.code == Feature.XSD_VERSION.code) {
            String version = requireString(feature.uri, value);
            if (!version.equals("1.0") && !version.equals("1.1")) {
                throw new IllegalArgumentException(feature.uri + " must be 1.0 or 1.1");
            }
            xsdVersion = version.equals("1.0") ? XSD10 : XSD11;
        } else if (booleanFeatures.contains(feature.code)) {
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException(feature.uri + " must be a boolean");
            }
            internalSetBooleanProperty(feature.code, feature.uri, (Boolean) value);
        } else {
            featureValues.put(feature.code, value);
        }
    }

    protected Object getFeature(FeatureData feature) {
        if (feature.code == Feature.XSD_VERSION.code) {
            return xsdVersion == XSD10 ? "1.0" : "1.1";
        }
        return featureValues.getOrDefault(feature.code, feature.defaultValue);
    }

    /**
     * Boolean features are only recorded in the map here, so setting LINE_NUMBERING or TIMING
     * leaves isLineNumbering and isTiming unchanged, unlike Saxon, which applies such features to
     * the configuration's own settings.
     */
    protected void internalSetBooleanProperty(int code, String name, boolean value) {
        featureValues.put(code, value);
    }

    protected int requireInteger(String name, Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(name + " must be an integer");
            }
        }
        throw new IllegalArgumentException(name + " must be an integer");
    }

    protected String requireString(String name, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException(name + " must be a string");
    }

    protected Object instantiateClassName(String name, Object value, Class<?> requiredClass) {
        String className = requireString(name, value);
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!requiredClass.isInstance(instance)) {
                throw new IllegalArgumentException(name + ": class " + className + " is not a " + requiredClass.getName());
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name + ": cannot instantiate " + className, e);
        }
    }

    private boolean timing;

    public boolean isTiming() {
        return timing;
    }

    public void setTiming(boolean timing) {
        this.timing = timing;
    }

    private ResourceResolver resourceResolver;

    public ResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public void setResourceResolver(ResourceResolver resolver) {
        resourceResolver = resolver;
    }

    public ErrorReporter makeErrorReporter() {
        return new StandardErrorReporter();
    }

    private StaticQueryContextFactory staticQueryContextFactory = new StaticQueryContextFactory();
    protected StaticQueryContext defaultStaticQueryContext;

    public void setStaticQueryContextFactory(StaticQueryContextFactory factory) {
        staticQueryContextFactory = factory;
    }

    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        return staticQueryContextFactory.newStaticQueryContext(this, copyFromDefault);
    }

    protected OptimizerOptions optimizerOptions = new OptimizerOptions(0);
    protected Optimizer optimizer;
    protected final CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();

    public OptimizerOptions getOptimizerOptions() {
        return optimizerOptions;
    }

    public OptimizerOptions getPermittedOptimizerOptions() {
        return optimizerOptions;
    }

    public Optimizer obtainOptimizer() {
        if (optimizer == null) {
            optimizer = new Optimizer(this);
            optimizer.setOptimizerOptions(optimizerOptions);
        }
        return optimizer;
    }

    public Optimizer obtainOptimizer(OptimizerOptions options) {
        Optimizer result = new Optimizer(this);
        result.setOptimizerOptions(options);
        return result;
    }

    public boolean isJITEnabled() {
        return false;
    }

    protected Schema minimalSchema = new MinimalSchema();

    public Schema emptySchema() {
        return minimalSchema;
    }

    public Schema loadSchema(String absoluteURI) throws SchemaException {
        needEnterpriseEdition();
        return null;
    }

    public void addSchemaSource(Source source, ErrorReporter errorReporter) throws SchemaException {
        needEnterpriseEdition();
    }

    public Schema getSchemaForBuiltInNamespace(NamespaceUri namespace) {
        return null;
    }

    public boolean isSchemaAvailable(NamespaceUri targetNamespace) {
        return false;
    }

    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return Collections.emptySet();
    }

    public SchemaURIResolver makeSchemaURIResolver(ResourceResolver resolver) {
        return null;
    }

    public Receiver addValidatorToPipeline(ParseOptions options, String systemId, Receiver destination) throws XPathException {
        return destination;
    }

    public void prepareValidationReporting(XPathContext context, ParseOptions options) {
    }

    public Receiver getAnnotationStripper(Receiver destination) {
        return destination;
    }

    public XsdCompiler makeXsdCompiler(Processor proc) {
        needEnterpriseEdition();
        return null;
    }

    public SimpleType makeUserUnionType(List<AtomicType> memberTypes) {
        return null;
    }

    public SystemFunction getXsdValidatorFunction(BuiltInFunctionSet.Entry details, int arity) {
        return null;
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactory(this, compilation);
    }

    public StylesheetPackage makeStylesheetPackage() {
        return new StylesheetPackage(this);
    }

    public BuiltInFunctionSet getVendorFunctionSet() {
        return null;
    }

    public PackageLoaderHE makePackageLoader() {
        return new PackageLoaderHE(this);
    }

    public FunctionLibrary loadStubFunctionLibrary(StreamSource jsonSignatures) throws XPathException {
        throw new XPathException("Function signatures can be loaded only in a licensed edition");
    }

    /**
     * The updating flag is ignored, so an updating query gets an ordinary XQuery parser; Saxon HE
     * rejects XQuery Update, which only its licensed editions support.
     */
    public XPathParser newExpressionParser(String language, boolean updating, StaticContext env) throws XPathException {
        return "XQ".equals(language) ? new XQueryParser(env) : new XPathParser(env);
    }

    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, StylesheetPackage rootPackage) throws XPathException {
        throw new XPathException("Exporting a stylesheet requires a licensed edition");
    }

    public Function<SequenceIterator, FocusTrackingIterator> getFocusTrackerFactory(Executable exec, boolean multithreaded) {
        return FocusTrackingIterator::new;
    }

    public boolean isStreamabilityEnabled() {
        return false;
    }

    public void checkStrictStreamability(XSLTemplate template, Expression body) throws XPathException {
    }

    public XQueryExpression makeXQueryExpression(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        return new XQueryExpression(exp, mainModule, streaming);
    }

    /**
     * Always compiles with the Java regex wrapper and adds nothing to warnings; Saxon by default
     * uses its own XPath regex engine and uses the Java one only when the flags ask for it.
     */
    public RegularExpression compileRegularExpression(UnicodeString regex, String flags, String hostLanguage, List<String> warnings) throws XPathException {
        return new JavaRegularExpression(regex, flags, hostLanguage.startsWith("XSD"));
    }

    private Object debugger;

    public Object getDebugger() {
        return debugger;
    }

    public SlotManager makeSlotManager() {
        return new SlotManager();
    }

    public void processResultDocument(ResultDocument instruction, PushEvaluator content, XPathContext context) throws XPathException {
        instruction.processInstruction(content, context);
    }

    public GroundedValue makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        return SequenceTool.toGroundedValue(expression.iterate(context));
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, Optionality optionality) {
        return new ContextItemStaticInfo(itemType, optionality);
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(SequenceType seqType, Optionality optionality) {
        return new ContextItemStaticInfo(seqType, optionality);
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType) {
        return new ContextItemStaticInfo(itemType);
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(SequenceType contextItemType) {
        return new ContextItemStaticInfo(contextItemType, Optionality.REQUIRED);
    }

    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return new ContextItemStaticInfo(AnyItemType.getInstance(), Optionality.OPTIONAL);
    }

    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new SimpleMode(modeName);
    }

    public TemplateRule makeTemplateRule() {
        return new TemplateRule();
    }

    public XPathContextMajor.ThreadManager makeThreadManager() {
        return null;
    }

    private boolean validationWarnings;

    public boolean isValidationWarnings() {
        return validationWarnings;
    }

    /**
     * Only the codepoint collation, or a null URI, is recognised here, and any other URI gives
     * null; Saxon also resolves other standard collation URIs, such as the HTML ASCII
     * case-insensitive one, and collations registered with the configuration.
     */
    public StringCollator getCollation(String collationURI) {
        if (collationURI == null || collationURI.equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
            return CodepointCollator.getInstance();
        }
        return null;
    }

    public boolean isDisabledFunction(StructuredQName functionName) {
        return false;
    }

    private XMLReader styleParser;

    public synchronized XMLReader getStyleParser() throws XPathException {
        if (styleParser != null) {
            XMLReader parser = styleParser;
            styleParser = null;
            return parser;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new XPathException(e);
        }
    }

    public synchronized void reuseStyleParser(XMLReader parser) {
        styleParser = parser;
    }

    /**
     * Always checks against the XML 1.0 character ranges; Saxon picks the XML 1.0 or XML 1.1
     * checker according to the configured XML version.
     */
    public IntPredicateProxy getValidCharacterChecker() {
        return IntPredicateProxy.of(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF));
    }

    private static final Cleaner CLEANER = Cleaner.create();

    public CleanerProxy.CleanableProxy registerCleanupAction(Object object, Runnable action) {
        return CLEANER.register(object, action)::clean;
    }
}
