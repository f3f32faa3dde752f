package com.welromex.config;

import com.welromex.ee.config.MultithreadingFactory;
import com.welromex.ee.config.SlotManagerEE;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.XsdValidatorEE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.extfn.js.StubFunctionLibrary;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.optim.QuickXPathParser;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.optim.XQueryExpressionEE;
import com.welromex.ee.parallel.MultithreadedFocusTrackingIterator;
import com.welromex.ee.parallel.ThreadManagerEE;
import com.welromex.ee.s9api.XsdCompilerEE;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;
import com.welromex.ee.schema.sdoc.FnNamespaceSchema;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XMLNamespaceSchema;
import com.welromex.ee.schema.sdoc.XSINamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.ManualRegexIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.SaxonElementFactoryEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserExtensionEE;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.DocumentValidator;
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
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.MemoFunction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.FeatureData;
import net.sf.saxon.lib.FeatureIndex;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsdCompiler;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.serialize.UTF8Writer;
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
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MinimalSchema;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.SequenceType;

/**
 * This class is specialized for Saxon Enterprise Edition (EE)
 */
public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    private int licensedFeatures = 0;
    private final HashMap<NamespaceUri, Integer> namespaceStatus = new HashMap<>();
    private final ConcurrentHashMap<NamespaceUri, PreparedSchema> schemaCache = new ConcurrentHashMap<>();
    /**
     * Defaults to (100, 250). It is replaced only through setOccurrenceLimits, which validates the
     * pair.
     */
    private int[] occurrenceLimits = {100, 250};
    private SchemaURIResolver schemaURIResolver = null;      // Once set, this is retained (when a configuration is reused for multiple queries)
    private final SchemaURIResolver standardSchemaResolver;
    /**
     * Defaults to one thread per available processor. A value of 1 or less makes
     * xsl:result-document run synchronously.
     */
    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();

    private int thresholdForCompilingTypes = 100;

    private int thresholdForInliningFunctions = 100;

    private int maxCompiledClasses = 10000;

    /**
     * Empty means "not yet decided". See isStreamabilityEnabled for how the value gets filled in
     * on first use.
     */
    private Optional<Boolean> streamabilityEnabled = Optional.empty();
    private final ConcurrentHashMap<String, RegularExpression> regexCache = new ConcurrentHashMap<>();
    private long regexAttempts = 0;

    private MultithreadingFactory multithreadingFactory;


    /**
     * Constructor - build an EnterpriseConfiguration optimized for use with the Saxon EE product.
     * The initial editionCode is "EE"
     */

    public EnterpriseConfiguration() {
        // The multithreading factory is created before anything else in the constructor.
        this.multithreadingFactory = new MultithreadingFactory(this);
        internalSetBooleanProperty(2, "http://saxon.sf.net/feature/allow-multithreading", true);
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            /**
             * Create a StaticQueryContext
             *
             * @param config      The Saxon Configuration
             * @param copyFromDefault Indicates that information from the default static context should
             *                    be copied into the new static context
             * @return the newly constructed StaticQueryContext
             */
            @Override
            public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                return new StaticQueryContextEE(EnterpriseConfiguration.this, copyFromDefault);
            }
        });
        // The EE optimizer options are assigned first and then copied into the default XSLT
        // compiler info, so compilations start from the full EE set.
        this.optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;
        defaultXsltCompilerInfo.setOptimizerOptions(optimizerOptions);
        standardSchemaResolver = new StandardSchemaResolver(this);
        // The EE minimal schema replaces the inherited one; addValidatorToPipeline substitutes it
        // for any MinimalSchema.
        minimalSchema = new PreparedSchema(this);
    }

    /**
     * Construct a static query context from a configuration
     * @param copyFromDefault true if the static properties of the query parser and query functions libraries are
     * to be copied to the new context
     * @return the newly constructed StaticQueryContext
     */

    @Override
    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        StaticQueryContext sqc = super.makeStaticQueryContext(copyFromDefault);
        // The default static context may be null, and schema-awareness is copied only when it
        // exists.
        if (defaultStaticQueryContext != null) {
            sqc.setSchemaAware(defaultStaticQueryContext.isSchemaAware());
        }
        return sqc;
    }

    /**
     * Get the edition code. This is always "EE"
     */

    @Override
    public String getEditionCode() {
        return "EE";
    }

    @Override
    protected void setFeature(FeatureData feature, Object value) {
        int code = feature.code;
        FeatureData featureData = FeatureIndex.getData(code);
        String name = featureData.uri;
        switch (code) {
            // These codes are accepted and silently ignored in this edition.
            case 16:
            case 33:
            case 123:
                // no action
                break;
            case 40:
                this.maxCompiledClasses = requireInteger(name, value);
                break;
            case 47: {
                    // the value must be a string in the format INT,INT, setting limits on the maximum occurrence of xs:all content
                    String val = value.toString();
                    int comma = val.indexOf(',');
                    // A comma at position 0 or no comma at all is rejected here. "5," fails inside
                    // parseInt on the empty second part and is rejected with the same message.
                    if (comma < 1) {
                        throw new IllegalArgumentException("Value of " + name + "must be two integers, comma-separated");
                    }
                    try {
                        int min = Integer.parseInt(val.substring(0, comma));
                        int max = Integer.parseInt(val.substring(comma+1));
                        // Values are further checked by setOccurrenceLimits. For example,
                        // "100,250" is accepted, but "5,5" and "0,10" are rejected.
                        setOccurrenceLimits(min, max);
                    } catch (NumberFormatException err) {
                        throw new IllegalArgumentException("Value of " + name + "must be two integers, comma-separated");
                    }
                }
                break;
            case 56:
                this.resultDocumentThreadsLimit = requireInteger(name, value);
                break;
            case 58:
                if (!(value instanceof SchemaURIResolver)) {
                    throw new IllegalArgumentException("SCHEMA_URI_RESOLVER value must be an instance of net.sf.saxon.lib.SchemaURIResolver");
                }
                setSchemaURIResolver((SchemaURIResolver) value);
                break;
            case 59:
                // The value names a class, which is instantiated and must be a SchemaURIResolver.
                this.setSchemaURIResolver((SchemaURIResolver) instantiateClassName(name, value, SchemaURIResolver.class));
                break;
            case 68: {
                    switch (requireString(name, value)) {
                        case "off":
                            setStreamabilityEnabled(false);
                            break;
                        case "standard":
                            setStreamabilityEnabled(true);
                            break;
                        case "extended":
                            // "extended" is refused explicitly so that it gets its own message.
                            // All other strings except "off" and "standard" fall to the default
                            // case.
                            throw new IllegalArgumentException("The value STREAMABILITY = 'extended' is no longer recognized");
                        default:
                            throw new IllegalArgumentException(
                                    "Unrecognized value STREAMABILITY = '" + value + "': must be 'off' or 'standard'");
                    }
                }
                break;
            case 76:
                this.thresholdForCompilingTypes = requireInteger(name, value);
                break;
            case 122:
                this.thresholdForInliningFunctions = requireInteger(name, value);
                break;
            default:
                super.setFeature(feature, value);
                break;
        }
    }

    /**
     * Get the value of a feature. Supports both boolean and non-boolean features.
     * @param feature The FeatureIndex descriptor of the feature
     * @return The value of the feature
     */

    @Override
    protected Object getFeature(FeatureData feature) {
        int code = feature.code;
        // Boolean features are handled entirely by the superclass. The switch below covers only
        // non-boolean codes.
        if (booleanFeatures.contains(code)) {
            return super.getFeature(feature);
        }
        switch (code) {
            case 16:
                return "";

            case 40:
                return maxCompiledClasses;

            case 47:
                // Formatted as "min,max", e.g. "100,250", which is the same format the setter
                // parses.
                return occurrenceLimits[0] + "," + occurrenceLimits[1];

            case 56:
                return resultDocumentThreadsLimit;

            case 58:
                return getSchemaURIResolver();

            case 59:
                // The resolver is never null here, because getSchemaURIResolver falls back to the
                // standard resolver. So the class name is always available.
                return getSchemaURIResolver().getClass().getName();

            case 76:
                return thresholdForCompilingTypes;

            case 122:
                return thresholdForInliningFunctions;

            case 68:
                return (isStreamabilityEnabled() ? "standard" : "off");


            default:
                return super.getFeature(feature);
        }
    }

    /**
     * Check whether a particular feature is licensed, and if not throw an exception with
     * an error message containing the name of the functionality being used
     * @param feature the feature that is required
     * @param name the name of the functionality that is being used, to form part of the error message
     * @param localLicenseId the index of the local license in the package
     * @throws LicenseException if the feature is not licensed
     */

    @Override
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // A secondary (package-local) license is consulted first and short-circuits everything
        // else. A negative id means there is none; callers in this class pass -1.
        if (localLicenseId >= 0 && isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }
        // License loading is attempted in two stages, a forced load and then a normal load. Any
        // failure is rethrown as a LicenseException whose message names the functionality.
        // Non-license exceptions get reason code 5, while LicenseExceptions keep their own reason.
        if (isLicenseNotFound()) {
            try {
                forceLoadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ? ((LicenseException) err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        if (!isLicenseFound()) {
            try {
                loadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ? ((LicenseException) err).getReason() : 5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        // Reached only once a license has been found; the check of the specific feature bit is
        // delegated from here.
        reportIfMissingLicenseFeature(feature, name);
    }

    @Override
    protected void setLicensedFeatures() {
        // Bit 8 is always set. Bits 1, 4 and 2 are added only when the license reports "yes" for
        // SAV, SAQ and SAT respectively.
        licensedFeatures = 8;
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    @Override
    protected boolean testFeature(int feature) {
        // True if any bit of the requested mask is licensed, so a mask naming several bits passes
        // when just one of them is present.
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Report that the operation requires a valid Saxon-EE license
     */

    @Override
    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        PackageData pack = compilation.getPackageData();
        // Without package data the EE factory is returned with no license check. With package
        // data, either the package-local license or the main license must allow bit 1.
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 1;
            if (isFeatureAllowedBySecondaryLicense(locLic, feature) || isLicensedFeature(feature)) {
                return new StyleNodeFactoryEE(this, compilation);
            } else {
                return super.makeStyleNodeFactory(compilation);
            }
        } else {
            return new StyleNodeFactoryEE(this, compilation);
        }
    }

    /**
     * Make a StylesheetPackage
     *
     * @return the constructed stylesheet package
     */

    @Override
    public StylesheetPackage makeStylesheetPackage() {
        // Without license bit 2, a plain StylesheetPackage is produced.
        return isLicensedFeature(2) ?
                new StylesheetPackageEE(this) :
                new StylesheetPackage(this);
    }

    @Override
    public AccumulatorRegistry makeAccumulatorRegistry() {
        return new AccumulatorRegistryEE();
    }

    @Override
    public BuiltInFunctionSet getVendorFunctionSet() {
        if (isLicensedFeature(1)) {
            return VendorFunctionSetEE.getInstance();
        } else {
            return super.getVendorFunctionSet();
        }
    }

    @Override
    public UserFunction newUserFunction(boolean memoFunction,
                                        FunctionStreamability streamability) {
        // A memo function takes precedence over any streamability classification.
        if (memoFunction) {
            return new MemoFunction();
        } else if (streamability != FunctionStreamability.UNCLASSIFIED) {
            return new StreamableUserFunction();
        } else {
            return new UserFunction();
        }
    }

    /**
     * Make a SchemaURIResolver that uses the given ResourceResolver
     * @param resolver the ResourceResolver for the configuration
     * @return the schema URI resolver
     */
    @Override
    public SchemaURIResolver makeSchemaURIResolver(ResourceResolver resolver) {
        StandardSchemaResolver schemaResolver = new StandardSchemaResolver(this);
        schemaResolver.setResourceResolver(resolver);
        return schemaResolver;
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        schemaURIResolver = resolver;
        // The resolver must be non-null and is bound to this configuration. A non-null resolver
        // set here takes precedence over the standard one in getSchemaURIResolver.
        resolver.setConfiguration(this);
    }

    /**
     * Create an InvalidityReporter to be used for the configuration.
     *
     * @return the new InvalidityReporter
     */
    @Override
    public InvalidityReportGeneratorEE createValidityReporter() {
        return new InvalidityReportGeneratorEE(this);
    }

    @Override
    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Create a schema compiler for use in a validating query, XSLT transformation, or XPath expression
     * @return the newly created schema compiler
     */

    public SchemaCompiler newSchemaCompiler() {
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set limits on occurrences of the xs:all particle. The default limits are (100,250): the first value
     * is the limit above which constraint checking code will be compiled instead of interpreting the xs:all
     * content model. The second value is for the benefit of the schema validator; if the xs:all owner type
     * is subject to extension, this affects our ability to predict the actual number of particles at runtime,
     * so if it's over this number we use a less efficient algorithm.
     * @param minimum the low occurrence limit; must be at least 1
     * @param maximum the high occurrence limit
     * @throws IllegalArgumentException if limits are invalid
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // The minimum must be at least 1 and strictly below the maximum. A new array is installed
        // rather than modifying the old one, so arrays already returned by getOccurrenceLimits
        // keep the old values.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get limits on occurrences of an xs:all particle.
     *
     * @return a pair of integers: the first is the low threshold below which interpretative code will always
     * be used; the second is used in schema validation, to select between two competing compiled algorithms.
     *
     */

    public int[] getOccurrenceLimits() {
        // Callers get the live array; writing to it changes the limits without going through
        // validation.
        return occurrenceLimits;
    }

    /*
    * getSchemaURIResolver() is the accessor method called by the runtime when performing Schema import.
    *
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // A user-supplied resolver wins. Otherwise the standard resolver created in the
        // constructor is used.
        SchemaURIResolver r = schemaURIResolver;
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Load a schema using the schema compilation logic
     *
     * @return the compiled schema
     * @throws SchemaException if loading or parsing the schema fails
     */

    @Override
    public Schema loadSchema(String absoluteURI) throws SchemaException {
        SchemaCompiler compiler = new SchemaCompiler(this);
        List<Source> sources = new ArrayList<>(1);
        sources.add(new StreamSource(absoluteURI));
        return compiler.loadSources(sources);
    }

    /**
     * Add a schema document to the Configuration, using a new schema compiler.
     *
     * @param source the schema document to be used as the root of the schema tree.
     *               Note that a schema document can include other documents by means
     *               of xs:include and xs:import declarations.
     * @param errorReporter an ErrorReporter that is notified of any errors in the schema; may be null
     * @throws SchemaException if schema processing failed.
     */

    @Override
    public void addSchemaSource(Source source, ErrorReporter errorReporter)
            throws SchemaException {
        addSchemaSource(source, errorReporter, newSchemaCompiler());
    }

    /**
     * Get schema for a built-in namespace
     * @param namespace the namespace (FN, XML or XSI) for which the schema is required
     * @return the schema for the namespace, or null if the namespace is not one of these
     */
    @Override
    public Schema getSchemaForBuiltInNamespace(NamespaceUri namespace) {
        // Namespaces are compared by identity, so only the shared NamespaceUri constants match.
        if (namespace == NamespaceUri.FN) {
            return getSchemaForFnNamespace();
        } else if (namespace == NamespaceUri.XML) {
            return getSchemaForXmlNamespace();
        } else if (namespace == NamespaceUri.SCHEMA_INSTANCE) {
            return getSchemaForXsiNamespace();
        } else {
            return null;
        }
    }

    /**
     * Add a schema document to the Configuration and process it with a given SchemaCompiler.
     *
     * @param schemaSource the schema document to be used as the root of the schema tree.
     *                     Note that a schema document can include other documents by means
     *                     of xs:include and xs:import declarations.
     * @param errorReporter the ErrorReporter to be used, or null to use the default
     * @param compiler     the SchemaCompiler to be used
     * @throws SchemaException if schema processing failed.
     */

    public synchronized void addSchemaSource(
            Source schemaSource, ErrorReporter errorReporter, SchemaCompiler compiler)
            throws SchemaException {
        try {
            // When the feature is on, any XMLReader in the SAXSource is discarded before the
            // schema is read.
            if (schemaSource instanceof SAXSource && getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
                ((SAXSource) schemaSource).setXMLReader(null);
            }
            // A null reporter leaves the compiler's own reporter unchanged.
            if (errorReporter != null) {
                compiler.setErrorReporter(errorReporter);
            }

            PipelineConfiguration pipe = makePipelineConfiguration();
            pipe.setErrorReporter(errorReporter == null ? makeErrorReporter() : errorReporter);
            pipe.setHostLanguage(HostLanguage.XML_SCHEMA);

            // The documents read are recorded in the compiler's schema
            compiler.setPreparedSchema(new PreparedSchema(this));
            SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, null);
            PreparedSchema schema = compiler.validate(schemadoc);
            // The schema joins the one used when no other is named; merging it is licensed
            ((PreparedSchema) emptySchema()).addSchema(schema);
            integrateSchema(schema);
            setNamespaceStatus(schemadoc.getTargetNamespace(), PreparedSchema.NAMESPACE_KNOWN);

        } catch (UncheckedXPathException e) {
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException) xe;
            } else {
                throw new SchemaException(xe);
            }

        }
    }

    /**
     * Get the status of a schema document for a given target namespace.
     * @param namespace the target namespace
     * @return the recorded status for the namespace, or 1 if no status has been recorded
     */

    public synchronized int getNamespaceStatus(NamespaceUri namespace) {
        return namespaceStatus.getOrDefault(namespace, PreparedSchema.NAMESPACE_UNKNOWN);
    }

    /**
     * Set the status of a schema document for a given target namespace.
     * @param namespace the target namespace of the schema, identifying the schema
     * @param status    the status of the schema; the value 1 removes any recorded status
     */
    public synchronized void setNamespaceStatus(NamespaceUri namespace, int status) {
        // Status 1 is the default and is never stored. The map therefore holds only namespaces
        // whose status differs from 1, and setting 1 removes the entry.
        if (status == PreparedSchema.NAMESPACE_UNKNOWN) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }


    /**
     * Determine if a schema document is available for a given target namespace
     *
     * @param targetNamespace the target namespace
     * @return true if a schema is available
     */

    @Override
    public boolean isSchemaAvailable(NamespaceUri targetNamespace) {
        // A namespace counts as having a schema exactly when a status other than 1 has been
        // recorded for it.
        return getNamespaceStatus(targetNamespace) != PreparedSchema.NAMESPACE_UNKNOWN;
    }

    /**
     * Retrieve a schema previously imported and cached
     *
     * @param namespace the target namespace of the schema
     * @return the cached schema if available, else null
     */
    public PreparedSchema getCachedSchema(NamespaceUri namespace) {
        return schemaCache.get(namespace);
    }

    /**
     * Cache a schema with a given target namespace. This method should be called only after successfully
     * integrating the schema to make sure it's consistent and usable with the existing schema
     * @param namespace the target namespace
     * @param schema the schema to be cached
     */

    public void setCachedSchema(NamespaceUri namespace, PreparedSchema schema) {
        // The backing map is concurrent, so neither namespace nor schema may be null.
        schemaCache.put(namespace, schema);
    }

    /**
     * Integrate a new schema into the set of schemas in this configuration. If the new schema already exists,
     * or if it is consistent with a schema already registered, then the old schema is retained, and the new
     * schema is discarded. The method returns the schema that is retained.
     * @param newSchema the new schema to be integrated
     * @return the schema that is retained
     * @throws net.sf.saxon.type.SchemaException if they schemas are inconsistent (including the case
     * where the new schema has the same name as an old schema but the definition is different)
     */
    public PreparedSchema integrateSchema(PreparedSchema newSchema) throws SchemaException {
        // Candidates are tried in insertion order and the first match is returned. compareWith may
        // throw SchemaException for conflicting definitions, in which case nothing is added.
        for (PreparedSchema other : distinctSchemata) {
            boolean c = newSchema.compareWith(other);
            if (c) {
                return other;
            }
        }
        distinctSchemata.add(newSchema);
        return newSchema;
    }

    public PreparedSchema getSchemaForUuid(String uuid) {
        // Linear search in insertion order; uuid must be non-null.
        for (PreparedSchema ps : distinctSchemata) {
            if (uuid.equals(ps.getUuid())) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Get the declared schema parameters
     *
     * @return a collection of GlobalParam objects
     */
    @Override
    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return Collections.emptySet();
    }

    private final List<PreparedSchema> distinctSchemata = new ArrayList<>();

    private PreparedSchema schemaForXml;

    private PreparedSchema schemaForXsi;

    private PreparedSchema schemaForFn;

    /**
     * Get the special schema for validating the XML namespace
     *
     * @return the schema document for the XML namespace
     */

    public synchronized PreparedSchema getSchemaForXmlNamespace() {
        // The XML, xsi and fn schemas are each built lazily, once per configuration, under the
        // instance lock.
        if (schemaForXml == null) {
            schemaForXml = XMLNamespaceSchema.buildSchema(this);
        }
        return schemaForXml;
    }

    /**
     * Get the special schema for validating the xsi namespace
     *
     * @return the schema document for the xsi namespace
     */

    public synchronized PreparedSchema getSchemaForXsiNamespace() {
        if (schemaForXsi == null) {
            schemaForXsi = XSINamespaceSchema.buildSchema(this);
        }
        return schemaForXsi;
    }

    /**
     * Get the special schema for validating the fn: namespace
     *
     * @return the schema document for the fn: namespace
     */

    public synchronized PreparedSchema getSchemaForFnNamespace() {
        if (schemaForFn == null) {
            schemaForFn = new FnNamespaceSchema(this).buildSchema();
        }
        return schemaForFn;
    }

    @Override
    public SystemFunction getXsdValidatorFunction(BuiltInFunctionSet.Entry details, int arity) {
        SystemFunction f = new XsdValidatorEE();
        f.setDetails(details);
        f.setArity(arity);
        return f;
    }

    /**
     * Add a schema-validation filter to a Receiver pipeline. If no schema is supplied in the options,
     * the empty schema is used.
     *
     * @param options     Any options set by the user
     * @param systemId    Used as the base URI in the document
     * @param destination The next Receiver in the pipe
     * @return The input Receiver if there is no schema or the destination is already a validator; otherwise,
     * a Receiver to do the requested validation and pass events on to the supplied destination
     */

    @Override
    public Receiver addValidatorToPipeline(ParseOptions options, String systemId, Receiver destination)
            throws XPathException {
        Schema schema = options.getSchema();
        if (schema == null) {
            schema = emptySchema();
        }
        // Any MinimalSchema is replaced by the EE instance built in the constructor, so validation
        // always goes through the EE validator.
        if (schema instanceof MinimalSchema) {
            // Always use the EE implementation of validation
            schema = minimalSchema;
        }

        // No second validator is stacked on a destination that already validates.
        if (schema != null && !(destination instanceof DocumentValidator)) {
            return schema.getDocumentValidator(destination, systemId, options, null);
        }
        return destination;
    }

    @Override
    public FunctionLibrary loadStubFunctionLibrary(StreamSource jsonSignatures) throws XPathException {
        StubFunctionLibrary lib = new StubFunctionLibrary(this);
        lib.loadSignatures(jsonSignatures);
        return lib;
    }

    // //////////////////////////////////////////////////////////////////////////
    // ///////////////////////////VALIDATION/////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Create an anonymous union type for a union of two or more other atomic types. This is called at
     * compile time.
     * @param memberTypes set of atomic types
     * @return a newly created SimpleType object
     */

    @Override
    public UserUnionType makeUserUnionType(List<AtomicType> memberTypes) {
        List<TypeReference> memberRefs = new ArrayList<>(memberTypes.size());
            for (AtomicType at : memberTypes) {
                TypeReference ref = new TypeReference(at.getFingerprint(), this, Loc.NONE);
                memberRefs.add(ref);
            }

        UserUnionType uut = new UserUnionType(this);
        StringBuilder fsb = new StringBuilder(256);
        String sep = "";
        // The anonymous type name joins member names with "-": members A and B give local name
        // "A-B". Member order matters, so [B, A] produces "B-A".
        for (AtomicType at : memberTypes) {
            fsb.append(sep);
            sep = "-";
            fsb.append(at.getName());
        }
        String localName = fsb.toString();
        StructuredQName name = new StructuredQName("anon", NamespaceUri.ANONYMOUS, localName);
        // The fingerprint is allocated in the anonymous namespace from the same local name, so
        // identical member lists map to the same fingerprint.
        uut.setTypeName(name, getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, localName));

        uut.setMemberTypeReferences(memberRefs);
        return uut;
    }

    @Override
    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        // Simple types report failure as a message string, with null meaning OK. Complex types
        // throw from inside checkTypeDerivation.
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) derived, base, block);
        }
    }

    /**
     * Prepare for validating documents with a schema-aware transformation or a validate option.
     * In this configuration nothing needs to be done.
     *
     * @param context the XPath context of the expression calling for validation
     * @param options the validation options required
     */

    @Override
    public void prepareValidationReporting(XPathContext context, ParseOptions options) {
        // no action
    }

    private void allocateInvalidityHandler(ParseOptions validationOptions, ValidationContext vc) {
        // Handler precedence: an explicit invalidity handler, then the options' error reporter,
        // then the controller's reporter, then a fresh reporter.
        if (validationOptions.getInvalidityHandler() == null) {
            ErrorReporter reporter = validationOptions.getErrorReporter();
            if (reporter == null) {
                Controller controller = vc.getController();
                if (controller != null) {
                    reporter = controller.getErrorReporter();
                } else {
                    reporter = makeErrorReporter();
                }
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorReporter(reporter));
        } else {
            vc.setInvalidityHandler(validationOptions.getInvalidityHandler());
        }
    }

    private Receiver allocateAssertionTreeBuilder(Receiver destination, PipelineConfiguration pipe, ValidationContext vc) {
        Receiver out = destination;
        // An assertion tree builder is inserted only for XSD 1.1. It goes in front of the
        // destination and is registered as a pipeline component under its class name.
        if (xsdVersion == XSD11) {
            boolean retainComments = getBooleanProperty(Feature.ASSERTIONS_CAN_SEE_COMMENTS);
            AssertionTreeBuilder atb = new AssertionTreeBuilder(out, retainComments);
            atb.setPipelineConfiguration(pipe);
            vc.setAssertionTreeBuilder(atb);
            pipe.setComponent("com.welromex.ee.validate.AssertionTreeBuilder", atb);
            out = atb;
        }
        return out;
    }

    @Override
    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }

    /**
     * Make a parser for XQuery or XPath expressions
     */

    @Override
    public XPathParser newExpressionParser(String language, boolean updating, StaticContext env) throws net.sf.saxon.trans.XPathException {
        if (updating) {
            // An updating parse without license bit 4 is rejected before the language is examined,
            // so this applies to XPath as well as XQuery.
            if (!isLicensedFeature(4)) {
                throw new IllegalArgumentException("XQuery Update requires a Saxon-EE license");
            }
        }
        if ("XQ".equals(language)) {
            XQueryParser parser = new XQueryParser(env);

            // Bit 4 selects the EE extension, which receives a schema compiler only for
            // schema-aware packages. Failing that, bit 8 selects the PE extension. With neither
            // bit, the plain parser is returned.
            if (isLicensedFeature(4)) {
                SchemaCompiler schemaCompiler = env.getPackageData().isSchemaAware() ? new SchemaCompiler(this) : null;
                parser.setParserExtension(new XQueryParserExtensionEE(parser, updating, schemaCompiler));
            } else if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;
        } else {
            XPathParser parser = super.newExpressionParser(language, updating, env);
            // The quick parser accelerator is attached to XPath parsers only, and only under bit
            // 1.
            if (isLicensedFeature(1)) {
                parser.setAccelerator(new QuickXPathParser());
            }
            return parser;
        }
    }

    /**
     * Factory method to get a new ExpressionPresenter
     *
     * @param target       either "JS", "JS2" or "JS3" if exporting to SaxonJS, or another target otherwise
     * @param destination  the output stream where Expression Tree data is to be written
     * @param rootPackage  the root package of the SEF file
     * @return an expression presenter
     */
    @Override
    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, StylesheetPackage rootPackage) throws XPathException {
        // The license is checked before anything is written to the destination stream.
        checkLicensedFeature(2, "stylesheet export", -1);
        ExpressionPresenter presenter = new ExpressionPresenter();
        ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
        options.rootPackage = rootPackage;
        presenter.setOptions(options);
        switch (target) {
            case "JS":
            case "JS2":
            case "JS3":
                // SEF export for SaxonJS refuses host language version 40 or above.
                if (rootPackage.getHostLanguageVersion() >= 40) {
                    throw new XPathException("Cannot export SEF files to SaxonJS if 4.0 language extensions are enabled");
                }
                options.target = "JS";
                // "JS3" gives target version 3, while "JS" and "JS2" both give 2. Any other target
                // is written as XML with target version 1.
                options.targetVersion = target.equals("JS3") ? 3 : 2;
                PipelineConfiguration pipe = makePipelineConfiguration();
                JSONEmitter writer = new JSONEmitter(pipe, new UTF8Writer(destination), new Properties());
                presenter.init(this, new ExpressionPresenterToJson(writer, pipe), true);
                break;
            default:
                options.target = target;
                options.targetVersion = 1;
                presenter.init(
                        this, new StreamResult(destination), true);
                break;
        }
        return presenter;
    }

    @Override
    public PendingUpdateList newPendingUpdateList(Schema schema) {
        return new PendingUpdateListImpl(schema);
    }

    /**
     * Get a factory for FocusTrackingIterators for use in the current execution environment
     *
     * @param exec          the executable
     * @param multithreaded true if multi-threading is required
     * @return a function that wraps an underlying iterator in the required FocusTrackingIterator
     */

    @Override
    public Function<SequenceIterator, FocusTrackingIterator> getFocusTrackerFactory(Executable exec, boolean multithreaded) {

        // An explicit multithreaded request always gets the multithreaded tracker. Otherwise it
        // takes all three of: multithreading enabled, a secondary-result-producing executable, and
        // license bit 2.
        if (multithreaded || (
                getBooleanProperty(Feature.ALLOW_MULTITHREADING) && exec.createsSecondaryResult() && isLicensedFeature(2))
        ) {
            return CSharp.constructorRef((Function<SequenceIterator, FocusTrackingIterator>) MultithreadedFocusTrackingIterator::new, 1);
        } else {
            return CSharp.constructorRef((Function<SequenceIterator, FocusTrackingIterator>) FocusTrackingIterator::new, 1);
        }
    }

    /**
     * Turn streamability analysis on or off.
     *
     * @param enabled true if streamability analysis is enabled; false if disabled.
     */

    public void setStreamabilityEnabled(boolean enabled) {
        // An explicit value overrides the license-derived default permanently.
        streamabilityEnabled = Optional.of(enabled);
    }

    /**
     * Ask whether streamability analysis is enabled. If not set explicitly, this depends on the license.
     *
     * @return true if streamability analysis is enabled; false if disabled
     */

    @Override
    public boolean isStreamabilityEnabled() {
        // With no explicit setting, the default is computed from license bits 2 or 4 on the first
        // call and then stored. Later license changes do not alter it; only
        // setStreamabilityEnabled does.
        if (!streamabilityEnabled.isPresent()) {
            streamabilityEnabled = Optional.of(isLicensedFeature(2) ||
                    isLicensedFeature(4));
        }
        return streamabilityEnabled.get();
    }

    @Override
    public Receiver makeStreamingTransformer(
            Mode mode, ParameterSet ordinaryParams, ParameterSet tunnelParams, Outputter out, XPathContext context)
            throws XPathException {
        checkLicensedFeature(2, "streaming", -1);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // This cast assumes the executable is a compiled stylesheet, so this method serves XSLT
        // only.
        AccumulatorRegistryEE am = (AccumulatorRegistryEE)
                ((PreparedStylesheet)context.getController().getExecutable())
                        .getTopLevelPackage()
                        .getAccumulatorRegistry();

        Set<? extends Accumulator> accumulators = null;
        if (mode instanceof ModeEE) {
            Set<? extends Accumulator> modeAccs = ((ModeEE) mode).getAccumulators();
            if (modeAccs != null) {
                accumulators = modeAccs;
            }
        }
        // A mode that is not a ModeEE, or that has no accumulator set, streams with no
        // accumulators rather than null.
        if (accumulators == null) {
            accumulators = Collections.emptySet();
        }

        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        wm.setOutputter(out);
        if (am != null) {
            AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
        }

        DecomposingFeed feed = new DecomposingFeed(out, context);

        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, feed, context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);
        docWatch.setActualParams(ordinaryParams);
        docWatch.setTunnelParams(tunnelParams);
        // A single watch on the document node starts apply-templates in the given mode. Everything
        // below the root is driven from that action.
        Watch watch = new Trigger(
                new ItemTypePattern(NodeKindType.DOCUMENT),
                docWatch, context);
        wm.addWatch(watch, true);
        ContentDetector detector = new ContentDetector(wm);
        // Callers push parse events into the returned detector; results go to the supplied
        // outputter through the decomposing feed.
        return detector;
    }

    /**
     * Make an Expression representing an xsl:stream instruction
     *
     * @param hrefExp           expression to determine the URI of the document to be consumed
     * @param body              body of the xsl:stream instruction
     * @param streaming         true if streaming is requested
     * @param options           ParseOptions representing information known at compile time
     * @param packageData       the containing package data
     * @param location          the location of the expression
     * @param rsc               RetainedStaticContext
     * @return the constructed instruction
     * @throws XPathException if an error occurs
     */

    @Override
    public Expression makeStreamInstruction(
            Expression hrefExp, Expression body, boolean streaming, ParseOptions options,
            PackageData packageData, Location location, RetainedStaticContext rsc)
            throws XPathException {
        if (streaming && isLicensedFeature(2)) {
            StreamInstr si = new StreamInstr(hrefExp, body, options);
            si.setLocation(location);
            si.setRetainedStaticContext (rsc);
            // Under strict streamability the instruction is analysed immediately and the analysis
            // data is removed afterwards. The collected reasons are not used here.
            if (getBooleanProperty(Feature.STRICT_STREAMABILITY)) {
                List<String> reasons = new ArrayList<>();
                si.checkStreamability(reasons, isStreamabilityEnabled(), true);
                ExpressionTool.clearStreamabilityData(si);
            }
            // Without package data the instruction is returned unprepared for streaming.
            if (packageData != null) {
                return si.prepareForStreaming(packageData);
            } else {
                return si;
            }
        } else {
            return super.makeStreamInstruction(hrefExp, body, streaming, options, packageData, location, rsc);
        }
    }

    /**
     * Check that the body of an xsl:template is guaranteed-streamable
     *
     * @param template the xsl:template
     * @param body   the body of the template
     */
    @Override
    public void checkStrictStreamability(
            XSLTemplate template, Expression body) throws XPathException {
        // The cast holds only when makeContextItemStaticInfo yields the EE variant, which requires
        // license bit 2 or 4. Without either, this throws ClassCastException.
        ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)
                makeContextItemStaticInfo(template.getMatch().getItemType());
        // Template bodies are analysed as if the context item were a striding streamed node. The
        // body must come out GROUNDED, and not free-ranging, to count as guaranteed-streamable.
        info.setContextPostureStriding();
        List<String> reasons = new ArrayList<>();
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        if (s.getPosture() != Posture.GROUNDED || s.getSweep() == Sweep.FREE_RANGING) {
            StringBuilder message = new StringBuilder("Template rule is not guaranteed-streamable");
            for (String r : reasons) {
                // Each reason is placed on its own bulleted line under the heading, in the order
                // the analysis reported them.
                message.append("\n  *  ").append(r);
            }
            template.compileError(message.toString(), "XTSE3430");
        }
        // Streamability data is cleared whether or not the check failed, so no analysis results
        // stay attached to the body.
        ExpressionTool.clearStreamabilityData(body);
    }

    /**
     * Ask whether a node in a streamed document is a streamed node
     *
     * @param node the node in question
     * @return true if the node is an intrinsically streamed node
     */

    @Override
    public boolean isStreamedNode(NodeInfo node) {
        return node instanceof FleetingNode;
    }

    @Override
    public OptimizerOptions getOptimizerOptions() {
        // Options are always limited to the full EE set, whatever has been assigned.
        return optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION);
    }

    @Override
    public OptimizerOptions getPermittedOptimizerOptions() {
        return OptimizerOptions.FULL_EE_OPTIMIZATION;
    }


    @Override
    public Optimizer obtainOptimizer() {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer();
        }
        // The licensed optimizer is created once and reused, with options limited to the EE set at
        // creation time.
        if (optimizer == null) {
            optimizer = new OptimizerEE(this);
            optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        }
        return optimizer;
    }

    @Override
    public Optimizer obtainOptimizer(OptimizerOptions options) {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer(options);
        }
        // Unlike the no-argument form, this builds a new optimizer on every call and never caches
        // it.
        Optimizer optimizer = new OptimizerEE(this);
        optimizer.setOptimizerOptions(options.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        return optimizer;
    }

    /**
     * Determine whether byte code generation is enabled in this configuration
     *
     * @return true if byte code generation is enabled
     */
    @Override
    public boolean isJITEnabled() {
        // Bit 1024 of the optimizer options alone is not enough; license bit 2 is also required.
        return optimizerOptions.isSet(1024) && isLicensedFeature(2);
    }

    /**
     * Factory method: make an XQueryExpression from a supplied expression tree.
     *
     * @param exp        the expression to which this XQuery Expression is to be wrapped
     * @param mainModule the main module of the query
     * @param streaming  whether streaming is required
     * @return the constructed XQueryExpression
     * @throws XPathException if the expression tree is invalid
     */
    @Override
    public XQueryExpression makeXQueryExpression(
            Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {

        if (!isLicensedFeature(4)) {
            return super.makeXQueryExpression(exp, mainModule, streaming);
        }

        XQueryExpressionEE xqe = new XQueryExpressionEE(exp, mainModule, streaming);
        // The code injector, if any, sees the finished EE expression before it is returned.
        if (mainModule.getCodeInjector() != null) {
            mainModule.getCodeInjector().process(xqe);
        }
        return xqe;
    }

    @Override
    public RegularExpression compileRegularExpression(
            UnicodeString regex, String flags, String hostLanguage, List<String> warnings) throws XPathException {
        if (optimizerOptions.isSet(4096)) {
            regexAttempts++;
            // The cache key joins host language, flags, "=" and the pattern. For example, host
            // language "XP", flags "i" and pattern "a+" give "XPi=a+". The same pattern under
            // different flags or host language is therefore compiled and cached separately.
            String key = hostLanguage + flags + "=" + regex.toString();
            RegularExpression re = regexCache.get(key);
            if (re == null) {
                re = super.compileRegularExpression(regex, flags, hostLanguage, warnings);
                regexCache.put(key, re);

                // If regular expressions are not reused, regex caching will consume a lot of memory
                // without any benefit. So caching is switched off if the cache reaches 1000 entries
                // within fewer than 5000 regex attempts.

                if (regexCache.size() == 1000 && regexAttempts < 5000) {
                    // Caching turns itself off when the cache reaches 1000 entries within fewer
                    // than 5000 attempts, i.e. when most patterns were seen only once. Clearing
                    // bit 0x1000 (decimal 4096) is the same bit tested above, so every later call
                    // takes the uncached branch and the cache is emptied. Nothing in this class
                    // sets the bit again.
                    this.optimizerOptions = new OptimizerOptions(optimizerOptions.getOptions() & ~0x1000);
                    regexCache.clear();
                }
            }
            return re;
        } else {
            return super.compileRegularExpression(regex, flags, hostLanguage, warnings);
        }
    }

    /**
     * Create a SlotManager to manage the allocation of slots to local variables.
     *
     * @return a SlotManager or an appropriately-configured implementation suitable to the licence
     */

    @Override
    public SlotManager makeSlotManager() {
        // With a debugger attached, the plain superclass slot manager is used regardless of
        // license.
        if (getDebugger() != null) {
            return super.makeSlotManager();
        }
        if (isLicensedFeature(1)) {
            return new SlotManagerEE();
        } else {
            return new SlotManager();
        }
    }

    public int getResultDocumentThreadsLimit() {
        return resultDocumentThreadsLimit;
    }

    @Override
    public void processResultDocument(ResultDocument instruction, PushEvaluator content, XPathContext context) throws XPathException {
        // All conditions must hold for asynchronous execution: more than one thread allowed,
        // multithreading enabled, the instruction marked asynchronous, license bit 2, a non-null
        // href, a context item that is not a streamed FleetingNode, and a thread manager present.
        // Otherwise the document is written synchronously by the superclass.
        if (resultDocumentThreadsLimit > 1 &&
                getBooleanProperty(Feature.ALLOW_MULTITHREADING) &&
                instruction.isAsynchronous() &&
                isLicensedFeature(2) &&
                instruction.getHref() != null &&
                !(context.getContextItem() instanceof FleetingNode) &&
                context.getThreadManager() != null) {
            // The cast assumes the thread manager came from the multithreading factory.
            // makeThreadManager returns null when multithreading is off, which the condition above
            // already excludes.
            ThreadManagerEE manager = (ThreadManagerEE) context.getThreadManager();
            // The new thread context must not share focus iterators with the caller, because the
            // caller keeps advancing them after the task is queued. Each non-null iterator is
            // therefore replaced by a snapshot copy.
            XPathContextMajor threadContext = XPathContextMajor.newThreadContext((XPathContextMinor) context);
            threadContext.setOrigin(instruction);
            if (context.getCurrentIterator() != null) {
                // The snapshot fixes the current item and position as they are now. The length is
                // still found on demand through context::getLast, evaluated against the original
                // context.
                ManualIterator manualIterator = new ManualIterator(context.getContextItem(), context.getCurrentIterator().position());
                manualIterator.setLengthFinder(CSharp.methodRef((Supplier<Integer>) context::getLast));
                threadContext.setCurrentIterator(manualIterator);
            }
            GroupIterator groupItr = context.getCurrentGroupIterator();
            if (groupItr != null) {
                ManualGroupIterator manualGroupIterator = groupItr.getSnapShot(context);
                threadContext.setCurrentGroupIterator(manualGroupIterator);
            }
            RegexIterator regexItr = context.getCurrentRegexIterator();
            if (regexItr != null) {
                ManualRegexIterator manualRegexIterator = new ManualRegexIterator(regexItr);
                threadContext.setCurrentRegexIterator(manualRegexIterator);
            }
            // The task runs later on another thread. Failures are captured in the Outcome instead
            // of being thrown, so whoever drains the completion service sees them. Nothing escapes
            // from the worker thread itself.
            Callable<Outcome<Boolean>> task = () -> {
                try {
                    instruction.processInstruction(content, threadContext);
                    return new Outcome<>(Boolean.TRUE);
                } catch (Exception e) {
                    return new Outcome<>(e);
                }

            };
            manager.getCompletionService().submit(task);
        } else {
            super.processResultDocument(instruction, content, context);
        }
    }

    public MultithreadingFactory getMultithreadingFactory() {
        return multithreadingFactory;
    }

    public void setMultithreadingFactory(MultithreadingFactory factory) {
        this.multithreadingFactory = factory;
    }

    /**
     * Get a multi-threaded item-mapping iterator
     *
     * @param base         the underlying iterator
     * @param action       the mapping action
     * @return the multi-threaded iterator
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    @Override
    public SequenceIterator getMultithreadedItemMappingIterator(
            SequenceIterator base, ItemMappingFunction action) throws XPathException {
        // Both license bit 1 and the multithreading feature are needed; otherwise the superclass
        // iterator is used.
        if (isLicensedFeature(1) &&
                getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeMultithreadedItemMappingIterator(base, action);
        }
        return super.getMultithreadedItemMappingIterator(base, action);
    }

    /**
     * Get an extent of a sequence by evaluating the expression.
     *
     *
     * @param expression the expression to be evaluated
     * @param ref        identifies the caller; the value 10000 requests a searchable value
     * @param context    the XPath context
     * @return the result of evaluation
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    @Override
    public GroundedValue makeSequenceExtent(Expression expression, int ref, XPathContext context)
            throws XPathException {
        // The value 10000 selects a searchable value. Every other ref is materialised normally,
        // with unchecked errors unwrapped to XPathException.
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        } else {
            try {
                return SequenceTool.toGroundedValue(expression.iterate(context));
            } catch (UncheckedXPathException e) {
                throw e.getXPathException();
            }
        }
    }

    /**
     * Register the namespaces containing extension elements
     */

    @Override
    public void declareBuiltInExtensionElementNamespaces() {
        try {
            this.setExtensionElementCreator(NamespaceUri.SAXON, SaxonElementFactoryEE.FACTORY);
            this.setExtensionElementCreator(NamespaceUri.SAXON6, Saxon6ElementFactory.FACTORY);
            this.setExtensionElementCreator(NamespaceUri.of("http://welromex.com/ns/interactiveXSLT"), IXSLElementFactory.FACTORY);
        } catch (XPathException e) {
            // Only the message is carried into the IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Create a ContextItemStaticInfo object containing the static type of an item and other properties,
     * for use in optimistic compilation
     *
     * @param itemType the known static type of the context item
     * @param optionality whether the context item is optional
     * @return the constructed ContextItemStaticInfo
     */

    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, Optionality optionality) {
        return makeContextItemStaticInfo(SequenceType.one(itemType), optionality);
    }

    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(SequenceType seqType, Optionality optionality) {
        // The EE variant, carrying the strict-streamability setting, is returned only under
        // license bit 2 or 4.
        if (isLicensedFeature(2) ||
                isLicensedFeature(4)) {
            ContextItemStaticInfoEE cit = new ContextItemStaticInfoEE(seqType, optionality);
            cit.setStrictStreamabilityRules(getBooleanProperty(Feature.STRICT_STREAMABILITY));
            return cit;
        } else {
            return super.makeContextItemStaticInfo(seqType, optionality);
        }
    }

    /**
     * Create a ContextItemStaticInfo object containing the static type of an item and other properties,
     * for use in optimistic compilation. The item is treated as being required.
     *
     * @param itemType the known static type of the context item
     * @return the constructed ContextItemStaticInfo
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType) {
        return makeContextItemStaticInfo(itemType, Optionality.REQUIRED);
    }


    /**
     * Create a ContextItemStaticInfo object containing the static type of the context item
     *
     * @param contextItemType the static type of the context item
     * @return the constructed ContextItemStaticInfo object
     */

    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(SequenceType contextItemType) {
        // Unlike the two-argument forms, this always returns the base ContextItemStaticInfo, never
        // the EE variant.
        return new ContextItemStaticInfo(contextItemType, Optionality.REQUIRED);
    }

    /**
     * Get a ContextItemStaticInfo with default properties.
     *
     * @return a default ContextItemStaticInfo object
     */

    @Override
    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return ContextItemStaticInfoEE.DEFAULT;
    }

    /**
     * Factory method to make a mode.
     *
     * @param modeName     the name of the mode
     * @param compilerInfo details of compiler options defined in the containing package
     * @return the constructed Mode object
     */

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        if (isLicensedFeature(2)) {
            return new ModeEE(modeName, compilerInfo);
        } else {
            // The PE mode is built without the compiler info.
            return new ModePE(modeName);
        }
    }

    /**
     * Factory method to make a template rule.
     *
     * @return the constructed object, which has not yet been initialized in any way
     */

    @Override
    public TemplateRuleEE makeTemplateRule() {
        return new TemplateRuleEE();
    }

    @Override
    public XPathContextMajor.ThreadManager makeThreadManager() {
        // Returns null when multithreading is disabled; processResultDocument checks for null
        // before using a thread manager.
        if (getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeThreadManager();
        } else {
            return null;
        }
    }

    /**
     * Make a schema compiler for the s9api interface
     * @param proc the S9API processor
     * @return the created Saxon-specific schema compiler
     */
    @Override
    public XsdCompiler makeXsdCompiler(Processor proc) {
        // Bit 1 is required; without it, schema compilation through this API fails immediately.
        if (!isLicensedFeature(1)) {
            throw new UnsupportedOperationException("Schema processing requires a licensed Saxon-EE configuration");
        }
        return new XsdCompilerEE(proc);
    }

}
