// Stand-in for the engine class Visibility: only what this project calls.
package net.sf.saxon.trans;

public enum Visibility {
    PUBLIC, PRIVATE, FINAL, ABSTRACT, HIDDEN
}
