// Stand-in for the engine class Affinity: only what this project calls.
package net.sf.saxon.type;

public enum Affinity {
    SAME_TYPE, SUBSUMES, SUBSUMED_BY, OVERLAPS, DISJOINT
}
