// Stand-in for the engine class VisibilityProvenance: only what this project calls.
package net.sf.saxon.trans;

public enum VisibilityProvenance {
    EXPLICIT, EXPOSED, DEFAULTED, DERIVED
}
