// Stand-in for the engine class Genre: only what this project calls.
package net.sf.saxon.om;

public enum Genre {
    ATOMIC, XNODE, FUNCTION, MAP, ARRAY, EXTERNAL
}
