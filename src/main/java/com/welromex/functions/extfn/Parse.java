package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

/**
 * Implements the parse function: parse($source as xs:string?) as document-node()?
 * The string is parsed as a document and the document node of the resulting tree is returned.
 * Subclasses choose a different parser by overriding {@link #setXMLReader}.
 */

public class Parse extends SystemFunction {

    /**
     * Call the function
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the document node of the parsed document, or an empty sequence if the argument is empty
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue input = (StringValue) arguments[0].head();
        if (input == null) {
            return EmptySequence.getInstance();
        }
        Configuration config = context.getConfiguration();
        ParseOptions options = new ParseOptions();
        setXMLReader(config, options);
        InputSource source = new InputSource(new StringReader(input.getStringValue()));
        return config.buildDocumentTree(new SAXSource(source), options).getRootNode();
    }

    /**
     * Choose the XML parser used by this function. The default leaves the options unchanged, so the
     * configuration's own XML parser is used.
     * @param config the configuration
     * @param preferences the parse options to be updated
     */
    protected void setXMLReader(Configuration config, ParseOptions preferences) throws XPathException {
    }
}
