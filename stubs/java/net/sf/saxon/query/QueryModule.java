// Stand-in for the engine class QueryModule: only what this project calls.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.s9api.Location;

public class QueryModule implements StaticContext {

    private final Configuration config;
    private final PackageData packageData = new PackageData();
    private final StaticQueryContext userQueryContext;
    private int revalidationMode = 4;
    private int constructionMode = 3;
    private boolean preserveNamespaces = true;
    private boolean inheritNamespaces = true;
    private NamespaceResolver namespaceResolver = NamespaceMap.emptyMap();
    private NamespaceUri defaultElementNamespace = NamespaceUri.NULL;
    private String staticBaseURI;

    public QueryModule(Configuration config) {
        this.config = config;
        this.userQueryContext = new StaticQueryContext(config);
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public PackageData getPackageData() {
        return packageData;
    }

    public StaticQueryContext getUserQueryContext() {
        return userQueryContext;
    }

    public int getRevalidationMode() {
        return revalidationMode;
    }

    public void setRevalidationMode(int mode) {
        revalidationMode = mode;
    }

    public int getConstructionMode() {
        return constructionMode;
    }

    public boolean isPreserveNamespaces() {
        return preserveNamespaces;
    }

    public boolean isInheritNamespaces() {
        return inheritNamespaces;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    @Override
    public NamespaceUri getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public String getStaticBaseURI() {
        return staticBaseURI;
    }

    /**
     * This stub prints warnings straight to standard error and ignores the error code and
     * location, whereas Saxon hands them to the configured error reporter.
     */
    public void issueWarning(String message, String errorCode, Location location) {
        System.err.println("Warning: " + message);
    }

    private CodeInjector codeInjector;

    public CodeInjector getCodeInjector() {
        return codeInjector;
    }

    private final List<GlobalVariable> moduleVariables = new ArrayList<>();

    public List<GlobalVariable> getModuleVariables() {
        return moduleVariables;
    }

    private Executable executable;

    public Executable getExecutable() {
        if (executable == null) {
            executable = new Executable(config);
        }
        return executable;
    }

    private boolean updating;

    /**
     * This is always false here because nothing sets it, unlike Saxon, where it reports whether
     * the module is an updating query.
     */
    public boolean isUpdating() {
        return updating;
    }
}
