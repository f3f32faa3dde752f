// Stand-in for the engine class SerializerFactory: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

public class SerializerFactory {

    /**
     * Unlike Saxon, which builds a serializer that honours the output properties, this stub
     * ignores params and builds a tree that it copies to the result with a default JAXP
     * transformer on close.
     */
    public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
        return new TinyBuilder(pipe) {
            @Override
            public void close() throws XPathException {
                super.close();
                try {
                    TransformerFactory.newInstance().newTransformer().transform(
                            new DOMSource(((DOMNodeWrapper) getCurrentRoot()).getUnderlyingNode()), result);
                } catch (TransformerException e) {
                    throw new XPathException(e);
                }
            }
        };
    }
}
