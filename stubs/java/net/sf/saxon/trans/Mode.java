// Stand-in for the engine class Mode: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.expr.instruct.Actor;

public abstract class Mode extends Actor {

    public abstract Rule getRule(Item item, XPathContext context) throws XPathException;

    /**
     * Always throws here, where Saxon finds and runs the matching template rule for each item.
     */
    public TailCall applyTemplates(ParameterSet parameters, ParameterSet tunnelParameters, Outputter output,
                                   XPathContextMajor context, Location location) throws XPathException {
        throw new XPathException("Template rules are applied by the host engine");
    }

    public static final StructuredQName UNNAMED_MODE_NAME =
            new StructuredQName("xsl", NamespaceUri.of("http://www.w3.org/1999/XSL/Transform"), "unnamed");

    private final StructuredQName modeName;
    private boolean streamable;

    protected Mode() {
        this(null);
    }

    protected Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getStructuredQName() {
        return modeName;
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    private final Component.M declaringComponent = new Component.M(this);

    public Component.M getDeclaringComponent() {
        return declaringComponent;
    }

    public StructuredQName getModeName() {
        return modeName;
    }

    @Override
    public SymbolicName getSymbolicName() {
        return new SymbolicName(getStructuredQName());
    }
}
