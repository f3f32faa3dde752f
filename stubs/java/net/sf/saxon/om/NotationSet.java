// Stand-in for the engine class NotationSet: only what this project calls.
package net.sf.saxon.om;

public interface NotationSet {

    boolean isDeclaredNotation(NamespaceUri uri, String local);
}
