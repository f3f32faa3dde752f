// Stand-in for the engine class ValidationFailure: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.AtomicValue;

public class ValidationFailure implements ConversionResult, Invalidity {
    private String message;
    private int schemaPart = -1;
    private String constraintName;
    private String clause;
    private SchemaType schemaType;
    private StructuredQName errorCode;
    private Location locator;
    private NodeInfo invalidNode;

    public ValidationFailure(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.clause = clause;
    }

    @Override
    public int getSchemaPart() {
        return schemaPart;
    }

    @Override
    public String getConstraintName() {
        return constraintName;
    }

    @Override
    public String getConstraintClauseNumber() {
        return clause;
    }

    public void setSchemaType(SchemaType type) {
        this.schemaType = type;
    }

    public void setErrorCode(String code) {
        errorCode = code == null ? null : new StructuredQName("err", NamespaceUri.ERR, code);
    }

    public StructuredQName getErrorCodeQName() {
        return errorCode;
    }

    public void setLocator(Location locator) {
        this.locator = locator == null ? null : locator.saveLocation();
    }

    public void setSourceLocator(Location locator) {
        setLocator(locator);
    }

    public Location getLocator() {
        return locator;
    }

    @Override
    public int getLineNumber() {
        return locator == null ? -1 : locator.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return locator == null ? -1 : locator.getColumnNumber();
    }

    @Override
    public String getSystemId() {
        return locator == null ? null : locator.getSystemId();
    }

    @Override
    public String getPublicId() {
        return locator == null ? null : locator.getPublicId();
    }

    public void setInvalidNode(NodeInfo node) {
        invalidNode = node;
    }

    public NodeInfo getInvalidNode() {
        return invalidNode;
    }

    private AbsolutePath path;

    public void setPath(AbsolutePath path) {
        this.path = path;
    }

    public AbsolutePath getPath() {
        return path;
    }

    @Override
    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }

    public ValidationException makeException() {
        return new ValidationException(this);
    }
}
