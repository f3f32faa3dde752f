// Stand-in for the engine class StyleElement: only what this project calls.
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.GNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public abstract class StyleElement implements NodeInfo {

    private NodeInfo parent;
    private NodeName nodeName;
    private TreeInfo treeInfo;
    private AttributeMap attributes = EmptyAttributeMap.INSTANCE;
    private NamespaceMap namespaces = NamespaceMap.emptyMap();
    private final List<NodeInfo> children = new ArrayList<>();
    private PackageData packageData;
    private String systemId;
    private final List<XPathException> compileErrors = new ArrayList<>();

    public void initialise(NodeName nodeName, AttributeMap attributes, NamespaceMap namespaces, NodeInfo parent,
                           TreeInfo treeInfo, PackageData packageData) {
        this.nodeName = nodeName;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.parent = parent;
        this.treeInfo = treeInfo;
        this.packageData = packageData;
    }

    protected abstract void prepareAttributes();

    public void validate(ComponentDeclaration decl) throws XPathException {
    }

    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return null;
    }

    public boolean isInstruction() {
        return false;
    }

    public boolean isDeclaration() {
        return false;
    }

    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    public AttributeMap attributes() {
        return attributes;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    /**
     * The expression text is ignored here and an empty Expression carrying only a location is
     * returned; Saxon's StyleElement parses the XPath text.
     */
    public Expression makeExpression(String expression, AttributeInfo att) {
        Expression exp = new Expression() {};
        exp.setLocation(allocateLocation());
        return exp;
    }

    public Expression makeAttributeValueTemplate(String expression, AttributeInfo att) {
        return makeExpression(expression, att);
    }

    public StructuredQName makeQName(String lexicalName, String errorCode, String attributeName) {
        int colon = lexicalName.indexOf(':');
        String prefix = colon < 0 ? "" : lexicalName.substring(0, colon);
        NamespaceUri uri = namespaces.getURIForPrefix(prefix, false);
        if (uri == null) {
            compileError("Undeclared namespace prefix " + prefix, errorCode == null ? "XTSE0280" : errorCode);
            uri = NamespaceUri.NULL;
        }
        return new StructuredQName(prefix, uri, lexicalName.substring(colon + 1));
    }

    /**
     * This hands back the expression unchanged, whereas Saxon checks it against the required type
     * for the named attribute.
     */
    public Expression typeCheck(String name, Expression exp) throws XPathException {
        return exp;
    }

    /**
     * This always gives null here; Saxon compiles the element's children into one expression.
     */
    public Expression compileSequenceConstructor(Compilation compilation, ComponentDeclaration decl,
                                                 boolean includeParams) throws XPathException {
        return null;
    }

    /**
     * Only the package data is copied in; Saxon's retained context also carries the element's
     * namespaces and base URI.
     */
    public RetainedStaticContext makeRetainedStaticContext() {
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setPackageData(packageData);
        return rsc;
    }

    public Location allocateLocation() {
        // Line and column are always -1 here, while Saxon records the element's real position in
        // the stylesheet.
        return new Loc(systemId, -1, -1);
    }

    protected void checkUnknownAttribute(NodeName nc) {
        if (nc.getNamespaceUri().isEmpty()) {
            compileError("Attribute " + nc.getDisplayName() + " is not allowed on element " + getDisplayName(), "XTSE0090");
        }
    }

    protected void invalidAttribute(String attributeName, String allowedValues) {
        compileError("Attribute " + attributeName + " on " + getDisplayName() + " must be one of " + allowedValues, "XTSE0020");
    }

    protected void reportAbsence(String attributeName) {
        compileError("Element " + getDisplayName() + " must have a " + attributeName + " attribute", "XTSE0010");
    }

    public void compileError(String message) {
        compileError(message, "XTSE0010");
    }

    /**
     * Errors are only collected in a private list that nothing reads back, whereas Saxon reports
     * them through the compilation.
     */
    public void compileError(String message, String errorCode) {
        compileErrors.add(new XPathException(message, errorCode, allocateLocation()));
    }

    public void addChild(NodeInfo child) {
        children.add(child);
    }

    @Override
    public int getNodeKind() {
        return Type.ELEMENT;
    }

    @Override
    public int compareOrder(GNode other) {
        // This orders by identity hash code, not by document order as Saxon does, so the result is
        // arbitrary but consistent within one run.
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaces;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return treeInfo;
    }

    @Override
    public NodeInfo getParent() {
        return parent;
    }

    @Override
    public String getLocalPart() {
        return nodeName.getLocalPart();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return nodeName.getNamespaceUri();
    }

    @Override
    public String getPrefix() {
        return nodeName.getPrefix();
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // This is always the empty string here, while Saxon gives the concatenated text content of
        // the element.
        return EmptyUnicodeString.getInstance();
    }

    @Override
    public AtomicSequence atomize() {
        return new StringValue(getUnicodeStringValue());
    }

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        for (AttributeInfo att : attributes) {
            if (att.getNodeName().getLocalPart().equals(local) && att.getNodeName().getNamespaceUri().equals(uri)) {
                return att.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    @Override
    public void generateId(StringBuilder buffer) {
        buffer.append("s").append(System.identityHashCode(this));
    }

    @Override
    public SequenceIterator iterateChildAxis(NodePredicate predicate) {
        return Navigator.filter(new ListIterator.Of<>(children), predicate);
    }

    @Override
    public SequenceIterator iterateFollowingSiblingAxis(NodePredicate predicate) {
        return Navigator.filter(new ListIterator.Of<>(siblings(false)), predicate);
    }

    @Override
    public SequenceIterator iteratePrecedingSiblingAxis(NodePredicate predicate) {
        return Navigator.filter(new ListIterator.Of<>(siblings(true)), predicate);
    }

    private List<NodeInfo> siblings(boolean preceding) {
        List<NodeInfo> result = new ArrayList<>();
        if (parent instanceof StyleElement) {
            List<NodeInfo> all = ((StyleElement) parent).children;
            int index = all.indexOf(this);
            result.addAll(preceding ? all.subList(0, index) : all.subList(index + 1, all.size()));
            if (preceding) {
                Collections.reverse(result);
            }
        }
        return result;
    }

    Compilation compilation;

    public Compilation getCompilation() {
        return compilation;
    }

    public void compileError(XPathException err) {
        compileErrors.add(err);
    }
}
