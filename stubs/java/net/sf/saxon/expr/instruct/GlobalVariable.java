// Stand-in for the engine class GlobalVariable: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.StructuredQName;

/**
 * Stores name, body, package data and flags as set; indexing can only be switched on.
 */
public class GlobalVariable extends Actor implements Binding {

    private StructuredQName variableQName;
    private Expression body;
    private PackageData packageData;
    private boolean assignable;
    private boolean indexed;

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public void setVariableQName(StructuredQName name) {
        variableQName = name;
    }

    public StructuredQName getObjectName() {
        return variableQName;
    }

    @Override
    public int getLocalSlotNumber() {
        return -1;
    }

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        indexed = true;
    }
}
