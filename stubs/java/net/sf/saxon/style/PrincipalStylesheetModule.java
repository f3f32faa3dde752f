// Stand-in for the engine class PrincipalStylesheetModule: only what this project calls.
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleManager;

public class PrincipalStylesheetModule {

    private final XSLPackage rootElement;

    public PrincipalStylesheetModule(XSLPackage rootElement) throws XPathException {
        this.rootElement = rootElement;
    }

    public XSLPackage getRootElement() {
        return rootElement;
    }

    protected final List<ComponentDeclaration> topLevel = new ArrayList<>();
    private final List<GlobalVariable> globalVariables = new ArrayList<>();

    public Configuration getConfiguration() {
        return rootElement.getConfiguration();
    }

    public StylesheetPackage getStylesheetPackage() {
        return (StylesheetPackage) rootElement.getPackageData();
    }

    /**
     * This is empty here, so no schema is imported; Saxon's module imports the schemas named by
     * xsl:import-schema.
     */
    protected void importSchemata() throws XPathException {
    }

    protected void checkStreamability(AttributeSet attributeSet) {
    }

    public void addGlobalVariable(GlobalVariable variable) {
        globalVariables.add(variable);
    }

    /**
     * This always gives null in this stub, so no existing global variable is ever reused for an
     * equivalent select expression as Saxon's module can.
     */
    public GlobalVariable getEquivalentVariable(Expression select) {
        return null;
    }

    public void compileError(XPathException err) {
        rootElement.compileError(err);
    }

    public RuleManager getRuleManager() {
        return getStylesheetPackage().getRuleManager();
    }
}
