// Stand-in for the engine class ExtensibleMap: only what this project calls.
package net.sf.saxon.ma.map;

public class ExtensibleMap extends EmptyMap {

    public ExtensibleMap(int version) {
    }
}
