// Stand-in for the engine class Feature: only what this project calls.
package net.sf.saxon.lib;

public class Feature<T> {

    public static final Feature<Boolean> ALLOW_MULTITHREADING = new Feature<>(2);
    public static final Feature<Boolean> ALLOW_UNRESOLVED_SCHEMA_COMPONENTS = new Feature<>(3);
    public static final Feature<Boolean> ASSERTIONS_CAN_SEE_COMMENTS = new Feature<>(4);
    public static final Feature<Boolean> DEBUG_BYTE_CODE = new Feature<>(20);
    public static final Feature<String> DEBUG_BYTE_CODE_DIR = new Feature<>(21);
    public static final Feature<Boolean> DISPLAY_BYTE_CODE = new Feature<>(22);
    public static final Feature<Boolean> IGNORE_SAX_SOURCE_PARSER = new Feature<>(30);
    public static final Feature<Boolean> IMPLICIT_SCHEMA_IMPORTS = new Feature<>(31);
    public static final Feature<Integer> MAX_COMPILED_CLASSES = new Feature<>(40);
    public static final Feature<Boolean> MULTIPLE_SCHEMA_IMPORTS = new Feature<>(45);
    public static final Feature<String> OCCURRENCE_LIMITS = new Feature<>(47);
    public static final Feature<Integer> RESULT_DOCUMENT_THREADS = new Feature<>(56);
    public static final Feature<SchemaURIResolver> SCHEMA_URI_RESOLVER = new Feature<>(58);
    public static final Feature<String> SCHEMA_URI_RESOLVER_CLASS = new Feature<>(59);
    public static final Feature<String> STREAMABILITY = new Feature<>(68);
    public static final Feature<Boolean> STRICT_STREAMABILITY = new Feature<>(70);
    public static final Feature<Integer> THRESHOLD_FOR_COMPILING_TYPES = new Feature<>(76);
    public static final Feature<Boolean> USE_XSI_SCHEMA_LOCATION = new Feature<>(90);
    public static final Feature<Integer> XPATH_VERSION_FOR_XSD = new Feature<>(100);
    public static final Feature<Integer> XPATH_VERSION_FOR_XSLT = new Feature<>(101);
    public static final Feature<String> XSD_VERSION = new Feature<>(102);
    public static final Feature<Integer> THRESHOLD_FOR_FUNCTION_INLINING = new Feature<>(122);

    /**
     * This stub holds only the numeric code and keeps each feature's name and default in
     * FeatureIndex. In the engine, the Feature object carries its own name and default value.
     */
    public final int code;

    private Feature(int code) {
        this.code = code;
    }
}
