// Stand-in for the engine class ResourceResolverDelegate: only what this project calls.
package net.sf.saxon.lib;

import java.util.function.Function;

import javax.xml.transform.Source;

public class ResourceResolverDelegate implements ResourceResolver {

    private final Function<ResourceRequest, Source> function;

    public ResourceResolverDelegate(Function<ResourceRequest, Source> function) {
        this.function = function;
    }

    @Override
    public Source resolve(ResourceRequest request) {
        return function.apply(request);
    }
}
