// Stand-in for the engine class AllElementsSpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

public class AllElementsSpaceStrippingRule implements SpaceStrippingRule {

    public static final AllElementsSpaceStrippingRule INSTANCE = new AllElementsSpaceStrippingRule();

    @Override
    public Receiver makeStripper(Receiver next) {
        return new ProxyReceiver(next) {
            @Override
            public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
                // Whitespace-only text is dropped even under xml:space="preserve", which Saxon's
                // stripper honours.
                if (!Whitespace.isAllWhite(chars)) {
                    super.characters(chars, location, properties);
                }
            }
        };
    }
}
