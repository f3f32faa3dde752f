package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.RepairingContentHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * Variant of the parse function that reads HTML input using the TagSoup parser.
 */

public class ParseHtml extends Parse {

    /**
     * Configure the parse options to use the TagSoup parser, wrapped in a
     * RepairingContentHandler, with no validation and no whitespace stripping.
     * @param config the Saxon configuration, used to load the TagSoup parser
     * @param preferences the parse options to be updated
     */
    protected void setXMLReader(Configuration config, ParseOptions preferences) throws XPathException {

        Object parser = config.getInstance("org.ccil.cowan.tagsoup.Parser");
        // The class is loaded by name through the configuration. Anything that is not a SAX
        // XMLReader is rejected before it is wired into the filter.
        if (!(parser instanceof XMLReader)) {
            throw new XPathException("Loaded org.ccil.cowan.tagsoup.Parser, but it is not an XMLReader");
        }
        XMLFilter filter = new RepairingContentHandler();
        // TagSoup's SAX events pass through the repairing filter, and parse options receive the
        // filter, not the raw parser.
        filter.setParent((XMLReader)parser);

        preferences.setXMLReader(filter);

        // Together with the reader above, these options make every parse through this function use
        // TagSoup with a repairing filter.
        preferences.setDTDValidationMode(Validation.SKIP);
        preferences.setSchemaValidationMode(Validation.SKIP);
        preferences.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
    }


}
