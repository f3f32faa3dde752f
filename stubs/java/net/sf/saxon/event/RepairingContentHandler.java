// Stand-in for the engine class RepairingContentHandler: only what this project calls.
package net.sf.saxon.event;

import org.xml.sax.helpers.XMLFilterImpl;

public class RepairingContentHandler extends XMLFilterImpl {
}
