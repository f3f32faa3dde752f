// Stand-in for the engine class ItemTypeFactory: only what this project calls.
package net.sf.saxon.s9api;

public class ItemTypeFactory {

    private final Processor processor;
    private final XsdSchema schema;

    public ItemTypeFactory(Processor processor, XsdSchema schema) {
        this.processor = processor;
        this.schema = schema;
    }
}
