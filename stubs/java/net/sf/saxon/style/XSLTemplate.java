// Stand-in for the engine class XSLTemplate: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class XSLTemplate extends StyleElement {

    /**
     * Nothing sets match here, so getMatch gives null and the context item type is always any
     * item; Saxon takes it from the match pattern.
     */
    private Pattern match;

    public Pattern getMatch() {
        return match;
    }

    private StaticContext staticContext;

    public void jitCompile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public ItemType getContextItemTypeForTemplateRule(TemplateRule rule) {
        return match == null ? AnyItemType.getInstance() : match.getItemType();
    }

    public String getDiagnosticId() {
        return getDisplayName();
    }
}
