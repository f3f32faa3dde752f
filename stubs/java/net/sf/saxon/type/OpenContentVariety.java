// Stand-in for the engine class OpenContentVariety: only what this project calls.
package net.sf.saxon.type;

public enum OpenContentVariety {
    NONE, INTERLEAVE, SUFFIX
}
