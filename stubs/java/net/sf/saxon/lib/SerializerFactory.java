// Stand-in for the engine class SerializerFactory: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Result;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;

public class SerializerFactory {

    public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
        return null;
    }
}
