// Stand-in for the engine class BuildingContentHandler: only what this project calls.
package net.sf.saxon.s9api;

import org.xml.sax.ContentHandler;

public interface BuildingContentHandler extends ContentHandler {

    XdmNode getDocumentNode() throws SaxonApiException;
}
