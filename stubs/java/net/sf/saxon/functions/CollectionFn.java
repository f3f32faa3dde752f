// Stand-in for the engine class CollectionFn: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.lib.ResourceCollection;

public class CollectionFn {

    public static final String EMPTY_COLLECTION_URI = "urn:x-collection:empty";

    public static final ResourceCollection EMPTY_COLLECTION = new ResourceCollection() {
    };
}
