package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.jaxp.SchemaFactoryImpl;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.function.Function;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.event.Valve;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.Durability;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NodeKindType;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The SchemaReader class contains routines for parsing a schema document supplied as a Source.
 */
public abstract class SchemaReader {

    private SchemaReader() {}

    public static Source getSource(
            String baseURI,
            String relativeURI,
            SchemaCompiler compiler,
            NamespaceUri targetNamespaceUri) throws SchemaException {
        try {
            String[] locations = new String[]{relativeURI};
            Source[] sources = null;
            SchemaURIResolver r = compiler.getSchemaURIResolver();
            String targetNamespace = targetNamespaceUri == null ? null: targetNamespaceUri.toString();
            if (r != null) {
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            // A user resolver that returns null, or an array holding only one null entry, defers
            // to the standard resolver; an empty array does not, and is treated below as an
            // instruction to skip this location.
            if (sources == null || (sources.length == 1 && sources[0] == null)) {
                r = new StandardSchemaResolver(compiler.getConfiguration());
                sources = r.resolve(targetNamespace, baseURI, locations);
            }
            // No source means the schemaLocation is ignored and the caller gets null; two or more
            // sources for the single location are rejected.
            if (sources.length == 0 || sources[0] == null) {
                // We appear to have been given directions to ignore this schemaLocation
                return null;
            } else if (sources.length != 1) {
                throw new UnsupportedOperationException(
                    "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return sources[0];
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    public static Source[] getSources(
            String baseURI,
            String[] relativeURIs,
            SchemaCompiler compiler,
            NamespaceUri targetNamespace) throws SchemaException {
        try {
            SchemaURIResolver userResolver = compiler.getSchemaURIResolver();
            // Only a null array from the user resolver brings in the standard resolver here; an
            // array containing null entries is returned as it stands.
            Source[] sources = userResolver == null ? null :
                    userResolver.resolve(
                        targetNamespace.toString(), baseURI, relativeURIs);

            if (sources == null) {
                SchemaURIResolver r = new StandardSchemaResolver(compiler.getConfiguration());
                sources = r.resolve(targetNamespace.toString(), baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }


    /**
     * Do a readSchemaDoc operation, reading a schema document and incorporating it into the schema being built
     *
     * @param source source document for reading
     * @param compiler compiler containing the schema model being built
     * @param referrer the element in the schema requesting the reading
     * @return the schema document that was read in
     * @throws SchemaException if the source is not a valid schema document (after schema-processing)
     *
     */

    public static SchemaDocument read(
            Source source,
            SchemaCompiler compiler,
            SchemaElement referrer) throws SchemaException {
        EnterpriseConfiguration config = compiler.getConfiguration();
        boolean tracing = config.isTiming();
        String docId = source.getSystemId();
        if (docId == null) {
            docId = "(unknown URI)";
        }
        if (tracing) {
            config.getLogger().info("Loading schema document " + docId);
        }

        // Let the configured resource resolver supply a stream source that has no content yet
        ResourceResolver resolver = compiler.getConfiguration().getResourceResolver();
        if (resolver !=null && source instanceof StreamSource) {
            StreamSource streamSource = ((StreamSource) source);
            // Only a stream source with neither an input stream nor a reader goes to the resource
            // resolver, keyed by its system ID or the "(unknown URI)" placeholder; if the resolver
            // returns null the original source is kept.
            if (streamSource.getInputStream() == null && streamSource.getReader() == null) {
                ResourceRequest request = new ResourceRequest();
                request.uri = docId;
                try {
                    Source resolvedSource = resolver.resolve(request);
                    if (resolvedSource != null) {
                        source = resolvedSource;
                    }
                } catch (XPathException ex) {
                    SchemaException err = new SchemaException(ex);
                    err.setLocator(new Loc(source.getSystemId(), -1, -1));
                    // The error is passed to the error reporter before it is thrown, so it is
                    // reported even if the caller catches the exception.
                    compiler.getErrorReporter().report(new XmlProcessingException(err));
                    throw err;
                }
            }
        }

        SchemaDocument schemaDocument = buildSchemaDocument(source, compiler, referrer);
        // A compiled schema document is returned without the attribute processing, validation and
        // markAsRead steps that a source schema document goes through.
        if (schemaDocument.isCompiledSchemaDocument()) {
            if (tracing) {
                config.getLogger().info("Loaded compiled schema document " + docId);
            }
            return schemaDocument;
        }

        XSDSchemaElement top = schemaDocument.getXSDSchemaElement();
        if (top == null) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            Loc loc = new Loc(source.getSystemId(), -1, -1);
            err.setLocator(loc);
            compiler.getErrorReporter().report(new XmlProcessingException(err));
            throw err;
        }


        compiler.setBeingRead(schemaDocument.getTargetNamespace(), source.getSystemId());

        top.processAllAttributes();
        top.validateSubtree(compiler);

        // Register this document as having been loaded, so that it is not
        // loaded more than once.

        compiler.markAsRead(source.getSystemId(), top);

        // See if the error count is non-zero
        int errors = top.getErrorCount();
        // markAsRead has already run, so a document with errors is still recorded as read. The
        // message reads "One error was found..." for 1 and "3 errors were found..." for 3.
        if (errors > 0) {
            String msg = (errors == 1) ? "One error was" : (errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        if (tracing) {
            config.getLogger().info("Finished loading schema document " + source.getSystemId());
        }
        return schemaDocument;
    }


    /**
     * Build a schema document from a source document; this involves parsing it, stripping whitespace,
     * and creating a tree of SchemaNodes.
     */

    public static SchemaDocument buildSchemaDocument(
            Source source,
            SchemaCompiler compiler,
            SchemaElement referrer) throws SchemaException {

        PipelineConfiguration pipe = compiler.getPipelineConfiguration();

        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);
        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder(pipe, Durability.LASTING);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        schemaBuilder.setLineNumbering(true);

        // Events flow valve, then commentStripper, vcFilter, stripper and schemaBuilder, so
        // comments and whitespace-only text are removed and the version-control filter is applied
        // before any schema node is built.
        Stripper stripper = new Stripper(AllElementsSpaceStrippingRule.INSTANCE, schemaBuilder);
        VersionControlFilter vcFilter = new VersionControlFilter(compiler, stripper);
        CommentStripper commentStripper = new CommentStripper(vcFilter);
        if (source instanceof NodeInfo) {
            String base = ((NodeInfo) source).getBaseURI();
            // if the node's base URI differs from the system ID of the source,
            // use the base URI as the system ID of the built document
            if (!base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
            LocationCopier copier = new LocationCopier(((NodeInfo) source).getNodeKind() == Type.DOCUMENT, base);
            pipe.setCopyInformee(CSharp.methodRef((Function<NodeInfo, Object>)copier::notifyElementNode));
        }

        // content in the SCM namespace (a compiled schema) is diverted by the valve to a tiny tree
        TinyBuilder scmBuilder = new TinyBuilder(pipe);
        scmBuilder.setSystemId(source.getSystemId());
        // Content in the SCM namespace goes to scmBuilder; everything else goes down the
        // comment-stripping chain.
        Valve valve = new Valve(NamespaceUri.SCM, commentStripper, scmBuilder);

        Configuration config = pipe.getConfiguration();
        ParseOptions options = config.getParseOptions().withSchemaValidationMode(Validation.PRESERVE)
                .withErrorReporter(compiler.getErrorReporter());
        TreeInfo tree;
        try {
            commentStripper.setPipelineConfiguration(pipe);
            sendSchemaSource(source, compiler, pipe, valve, config, options);
            // The valve records which branch received the content, and that decides which tree is
            // returned.
            if (valve.wasDiverted()) {
                tree = scmBuilder.getTree();
            } else {
                tree = schemaBuilder.getCurrentRoot().getTreeInfo();
            }
            schemaBuilder.reset();
        } catch (XPathException err) {
            // The cause chain is unwrapped so a SchemaException raised inside the SAX parse
            // reaches the caller as itself rather than wrapped.
            Throwable cause = err.getException();
            if (cause != null) {
                if ( isSAXException(cause)) {
                    Throwable exception = ((SAXParseException) cause).getException();
                    if (exception != null) {
                        if (exception instanceof SchemaException) {
                            throw (SchemaException) exception;
                        } else if (exception instanceof RuntimeException) {
                            // Print the stack of the exception itself
                            // rather than that of the exception wrapping it.
                            exception.printStackTrace();
                        }
                        throw new SchemaException(exception);
                    }
                    else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof SchemaException) {
                    throw (SchemaException)cause;

                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // Runs on success and failure alike, closing the source only when the parse options
            // ask for it.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }
        NodeInfo doc = tree.getRootNode();
        // A tree with no element child, such as a document node with nothing in it, is rejected
        // here.
        if (doc.iterateChildAxis(NodeKindType.ELEMENT).next() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }

        return new SchemaDocument(tree);

    }

    private static boolean isSAXException(Throwable e) {
        return e instanceof SAXParseException;
    }

    private static void sendSchemaSource(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, Valve valve, Configuration config, ParseOptions options) throws XPathException {
        // On Java, with no user-supplied XMLReader or reader maker, a source that is not already a
        // tree is parsed with the configuration's style parser.
        if (Version.platform.isJava() && options.getXMLReader() == null && options.getXMLReaderMaker() == null
                && !(source instanceof NodeInfo) && !(source instanceof DOMSource)) {
            setupSourceWithReader(source, compiler, valve, config, options);
        } else if ((source instanceof NodeInfo && ((NodeInfo) source).getNodeKind() == Type.ELEMENT) ||
                (source instanceof DOMSource && ((DOMSource)source).getNode().getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)) {
            // Source is an element node: wrap it in a document first.
            TinyBuilder temp = new TinyBuilder(pipe);
            // The wrapper document keeps the source's system ID, so the events re-sent from it
            // carry the same document URI.
            temp.setSystemId(source.getSystemId());
            temp.open();
            temp.startDocument(ReceiverOption.NONE);
            Sender.send(source, temp, options);
            temp.endDocument();
            temp.close();
            Sender.send(temp.getCurrentRoot().asActiveSource(), valve, options);
        } else {
            Sender.send(source, valve, options);
        }
    }

    /**
     * Send a source using the configuration's style parser.
     * @param source source of a schema document to be parsed
     * @param compiler compiler for error reporting purposes
     * @param valve the receiver of the parsed events
     * @param config the Saxon configuration
     * @param options options including those set by the user
     * @throws net.sf.saxon.trans.XPathException if something goes wrong
     */
    public static void setupSourceWithReader(
            Source source,
            SchemaCompiler compiler,
            Valve valve,
            Configuration config, ParseOptions options) throws XPathException {

        XMLReader parser = config.getStyleParser();

        options = options.withXMLReader(parser)
                .withDTDValidationMode(Validation.STRIP);

        // Transfer the options details to the parser we are going to use

        if (options.getEntityResolver() != null && parser.getEntityResolver() == null) {
            parser.setEntityResolver(options.getEntityResolver());
        }
        // Under JAXP the user's ErrorHandler is attached to the parser so that parse errors reach
        // it.
        if (compiler.getErrorReporter() instanceof SchemaFactoryImpl.ErrorReporterWrappingErrorHandler) {
            parser.setErrorHandler(((SchemaFactoryImpl.ErrorReporterWrappingErrorHandler)compiler.getErrorReporter()).getErrorHandler());
        }

        Sender.send(source, valve, options);
        // The parser is handed back for reuse only once Sender.send has returned normally.
        config.reuseStyleParser(parser);

    }

} // end of SchemaReader
