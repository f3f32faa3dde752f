// Stand-in for the engine class Durability: only what this project calls.
package net.sf.saxon.om;

public enum Durability {
    LASTING
}
