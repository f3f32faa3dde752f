// Stand-in for the engine class Configuration: only what this project calls.
package net.sf.saxon;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.DocumentNumberAllocator;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();

    public boolean isLicensedFeature(int feature) {
        return false;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public Object getInstance(String className) throws XPathException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XPathException(e);
        }
    }

    public TreeInfo buildDocumentTree(Source source, ParseOptions options) throws XPathException {
        if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() == null && options.getXMLReader() != null) {
            source = new SAXSource(options.getXMLReader(), ((SAXSource) source).getInputSource());
        }
        DOMResult result = new DOMResult();
        try {
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
        GenericTreeInfo tree = new GenericTreeInfo(this);
        tree.setRootNode(new DOMNodeWrapper(result.getNode()));
        return tree;
    }

    private Object processor;
    private final SerializerFactory serializerFactory = new SerializerFactory();

    public Object getProcessor() {
        return processor;
    }

    public void setProcessor(Object processor) {
        this.processor = processor;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration();
    }
}
