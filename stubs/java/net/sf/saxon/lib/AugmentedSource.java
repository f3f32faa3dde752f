// Stand-in for the engine class AugmentedSource: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;
import net.sf.saxon.om.NamespaceUri;

public class AugmentedSource implements Source {

    private final Source container;
    private NamespaceUri requiredTargetNamespace;

    private AugmentedSource(Source container) {
        this.container = container;
    }

    public static AugmentedSource makeAugmentedSource(Source source) {
        return source instanceof AugmentedSource ? (AugmentedSource) source : new AugmentedSource(source);
    }

    public Source getContainedSource() {
        return container;
    }

    public void setRequiredTargetNamespace(NamespaceUri namespace) {
        requiredTargetNamespace = namespace;
    }

    public NamespaceUri getRequiredTargetNamespace() {
        return requiredTargetNamespace;
    }

    @Override
    public void setSystemId(String systemId) {
        container.setSystemId(systemId);
    }

    @Override
    public String getSystemId() {
        return container.getSystemId();
    }
}
