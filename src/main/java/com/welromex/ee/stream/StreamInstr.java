package com.welromex.ee.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.SequenceType;

/**
 * The streamed form of xsl:source-document (xsl:stream): the document named by the href operand is
 * read as a stream, and the body is evaluated against it through its inversion, with the
 * document node as the context item.
 */
public class StreamInstr extends Expression {

    private final Operand hrefOp;
    private final Operand bodyOp;
    private final ParseOptions options;
    private SpaceStrippingRule spaceStrippingRule;
    private Inversion inversion;

    /**
     * Create the instruction
     *
     * @param href    the expression giving the URI of the document
     * @param body    the body, evaluated with the streamed document node as the context item
     * @param options the options for parsing (and validating) the document
     */
    public StreamInstr(Expression href, Expression body, ParseOptions options) {
        hrefOp = new Operand(this, href, OperandRole.SINGLE_ATOMIC);
        bodyOp = new Operand(this, body,
                new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.TRANSMISSION, SequenceType.ANY_SEQUENCE));
        this.options = options;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        this.spaceStrippingRule = rule;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(hrefOp, bodyOp);
    }

    @Override
    public String getExpressionName() {
        return "stream";
    }

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        StreamInstr copy = new StreamInstr(hrefOp.getChildExpression().copy(rebindings),
                                           bodyOp.getChildExpression().copy(rebindings), options);
        copy.setSpaceStrippingRule(spaceStrippingRule);
        copy.setLocation(getLocation());
        copy.setRetainedStaticContext(getRetainedStaticContext());
        copy.inversion = inversion;
        return copy;
    }

    /**
     * Check whether the body is guaranteed-streamable: analysed with the document node as a
     * striding context item, it must deliver no streamed nodes and must not be free-ranging
     *
     * @param reasons             a list to which the reasons for non-streamability are added
     * @param streamabilityEnabled false if streamability analysis is switched off, in which case
     *                             the instruction is not streamed
     * @param strict              true if a body that is not streamable is a static error
     * @return true if the body is streamable
     * @throws XPathException (XTSE3430) if strict and the body is not streamable
     */
    public boolean checkStreamability(List<String> reasons, boolean streamabilityEnabled, boolean strict) throws XPathException {
        if (!streamabilityEnabled) {
            return false;
        }
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindType.DOCUMENT, false, Posture.STRIDING);
        PostureAndSweep ps = Streamability.getStreamability(bodyOp.getChildExpression(), info, reasons);
        boolean streamable = ps.getPosture() == Posture.GROUNDED && ps.getSweep() != Sweep.FREE_RANGING;
        if (!streamable && strict) {
            StringBuilder message = new StringBuilder("The body of xsl:source-document is not guaranteed-streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            throw new XPathException(message.toString(), "XTSE3430").withLocation(getLocation());
        }
        return streamable;
    }

    /**
     * Prepare the instruction for execution: if the body is streamable it is inverted and the
     * instruction is kept; otherwise the document is to be read without streaming, and the
     * non-streamed instruction is returned in its place
     *
     * @param packageData the package containing the instruction
     * @return this instruction, or the expression replacing it
     * @throws XPathException if a static error is found
     */
    public Expression prepareForStreaming(PackageData packageData) throws XPathException {
        EnterpriseConfiguration config = (EnterpriseConfiguration) packageData.getConfiguration();
        if (checkStreamability(new ArrayList<>(), config.isStreamabilityEnabled(), false)) {
            inversion = Inversion.invertExpression(bodyOp.getChildExpression(), false);
            return this;
        }
        return config.makeStreamInstruction(hrefOp.getChildExpression(), bodyOp.getChildExpression(), false,
                                            options, packageData, getLocation(), getRetainedStaticContext());
    }

    /**
     * Read the document as a stream, writing the result of the body to the output
     */
    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        if (inversion == null) {
            inversion = Inversion.invertExpression(bodyOp.getChildExpression(), false);
        }
        String href = hrefOp.getChildExpression().evaluateAsString(context).toString();
        String base = getStaticBaseURIString();
        String uri = base == null ? href : URI.create(base).resolve(href).toString();
        WatchManager wm = new WatchManager(context.getController().makePipelineConfiguration());
        wm.setXPathContext(context);
        // The output continues after the document has been read, so it is not closed here
        wm.setOutputter(new ProxyOutputter(output) {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }
        });
        wm.addWatch(new StreamWatch(inversion, wm, context), true);
        ParseOptions parseOptions = spaceStrippingRule == null ? options : options.withSpaceStrippingRule(spaceStrippingRule);
        try {
            Sender.send(new StreamSource(uri), new ContentDetector(wm), parseOptions);
        } catch (QuitParsingException e) {
            // the body had its result before the end of the document
        }
    }
}
