// Stand-in for the engine class IgnorableSpaceStrippingRule: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayDeque;
import java.util.Deque;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

public class IgnorableSpaceStrippingRule implements SpaceStrippingRule {
    public static final IgnorableSpaceStrippingRule INSTANCE = new IgnorableSpaceStrippingRule();

    @Override
    public Receiver makeStripper(Receiver next) {
        Deque<Boolean> elementOnly = new ArrayDeque<>();
        return new ProxyReceiver(next) {
            @Override
            public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                                     NamespaceMap namespaces, Location location, int properties) throws XPathException {
                elementOnly.push(type instanceof ComplexType && !((ComplexType) type).isSimpleContent()
                                         && !((ComplexType) type).isMixedContent());
                super.startElement(elemName, type, attributes, namespaces, location, properties);
            }

            @Override
            public void endElement() throws XPathException {
                elementOnly.pop();
                super.endElement();
            }

            @Override
            public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
                if (elementOnly.isEmpty() || !elementOnly.peek() || !Whitespace.isAllWhite(chars)) {
                    super.characters(chars, location, properties);
                }
            }
        };
    }
}
