// Stand-in for the engine class ParseOptions: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.om.SpaceStrippingRule;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.type.Schema;
import java.io.IOException;
import java.util.function.Supplier;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

public class ParseOptions implements Cloneable {

    private XMLReader xmlReader;
    private int dtdValidationMode;
    private int schemaValidationMode;
    private SpaceStrippingRule spaceStrippingRule;

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    public void setXMLReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

    public void setDTDValidationMode(int mode) {
        dtdValidationMode = mode;
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidationMode = mode;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    private SchemaType topLevelType;
    private StructuredQName topLevelElement;
    private ValidationParams validationParams;
    private int validationErrorLimit = Integer.MAX_VALUE;
    private boolean checkEntityReferences;
    private boolean continueAfterValidationErrors;
    private boolean expandAttributeDefaults = true;
    private boolean useXsiSchemaLocation = true;
    private InvalidityHandler invalidityHandler;
    private ErrorReporter errorReporter;

    private java.util.Map<String, Object> parserProperties = new java.util.HashMap<>();

    public Object getParserProperty(String name) {
        return parserProperties.get(name);
    }

    public ParseOptions withParserProperty(String name, Object value) {
        ParseOptions p = copy();
        p.parserProperties = new java.util.HashMap<>(parserProperties);
        p.parserProperties.put(name, value);
        return p;
    }

    private ParseOptions copy() {
        try {
            return (ParseOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    public ParseOptions withSchemaValidationMode(int mode) {
        ParseOptions p = copy();
        p.schemaValidationMode = mode;
        return p;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    public SchemaType getTopLevelType() {
        return topLevelType;
    }

    public ParseOptions withTopLevelType(SchemaType type) {
        ParseOptions p = copy();
        p.topLevelType = type;
        return p;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    public ParseOptions withTopLevelElement(StructuredQName name) {
        ParseOptions p = copy();
        p.topLevelElement = name;
        return p;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public int getValidationErrorLimit() {
        return validationErrorLimit;
    }

    public boolean isCheckEntityReferences() {
        return checkEntityReferences;
    }

    public boolean isContinueAfterValidationErrors() {
        return continueAfterValidationErrors;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    public ParseOptions withUseXsiSchemaLocation(boolean use) {
        ParseOptions p = copy();
        p.useXsiSchemaLocation = use;
        return p;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public ParseOptions withInvalidityHandler(InvalidityHandler handler) {
        ParseOptions p = copy();
        p.invalidityHandler = handler;
        return p;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public ParseOptions withSpaceStrippingRule(SpaceStrippingRule rule) {
        ParseOptions copy = copy();
        copy.spaceStrippingRule = rule;
        return copy;
    }

    private Schema schema;

    public ParseOptions withCheckEntityReferences(boolean check) {
        ParseOptions p = copy();
        p.checkEntityReferences = check;
        return p;
    }

    public ParseOptions withContinueAfterValidationErrors(boolean keepGoing) {
        ParseOptions p = copy();
        p.continueAfterValidationErrors = keepGoing;
        return p;
    }

    public ParseOptions withExpandAttributeDefaults(boolean expand) {
        ParseOptions p = copy();
        p.expandAttributeDefaults = expand;
        return p;
    }

    public ParseOptions withValidationParams(ValidationParams params) {
        ParseOptions p = copy();
        p.validationParams = params;
        return p;
    }

    public ParseOptions withErrorReporter(ErrorReporter reporter) {
        ParseOptions p = copy();
        p.errorReporter = reporter;
        return p;
    }

    public Schema getSchema() {
        return schema;
    }

    public ParseOptions withSchema(Schema schema) {
        ParseOptions p = copy();
        p.schema = schema;
        return p;
    }

    private ValidationStatisticsRecipient validationStatisticsRecipient;

    public ValidationStatisticsRecipient getValidationStatisticsRecipient() {
        return validationStatisticsRecipient;
    }

    public ParseOptions withValidationStatisticsRecipient(ValidationStatisticsRecipient recipient) {
        ParseOptions p = copy();
        p.validationStatisticsRecipient = recipient;
        return p;
    }

    /**
     * No member of this stub sets these three fields. So isPleaseCloseAfterUse always gives false,
     * and getEntityResolver and getXMLReaderMaker always give null. The engine has with-methods to
     * set each of them.
     */
    private boolean pleaseClose;
    private EntityResolver entityResolver;
    private Supplier<XMLReader> xmlReaderMaker;

    public boolean isPleaseCloseAfterUse() {
        return pleaseClose;
    }

    public static void close(Source source) {
        try {
            if (source instanceof StreamSource) {
                StreamSource ss = (StreamSource) source;
                if (ss.getInputStream() != null) {
                    ss.getInputStream().close();
                }
                if (ss.getReader() != null) {
                    ss.getReader().close();
                }
            } else if (source instanceof SAXSource && ((SAXSource) source).getInputSource() != null) {
                InputSource is = ((SAXSource) source).getInputSource();
                if (is.getByteStream() != null) {
                    is.getByteStream().close();
                }
                if (is.getCharacterStream() != null) {
                    is.getCharacterStream().close();
                }
            }
        } catch (IOException e) {
            // closing is best effort
        }
    }

    public Supplier<XMLReader> getXMLReaderMaker() {
        return xmlReaderMaker;
    }

    public ParseOptions withXMLReader(XMLReader reader) {
        ParseOptions p = copy();
        p.xmlReader = reader;
        return p;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public ParseOptions withDTDValidationMode(int mode) {
        ParseOptions p = copy();
        p.dtdValidationMode = mode;
        return p;
    }
}
