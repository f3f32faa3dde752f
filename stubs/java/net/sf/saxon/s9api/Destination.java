// Stand-in for the engine class Destination: only what this project calls.
package net.sf.saxon.s9api;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.SerializationProperties;

public interface Destination {
    Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException;

    default void close() throws SaxonApiException {
    }
}
