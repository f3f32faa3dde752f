// Stand-in for the engine class Optionality: only what this project calls.
package net.sf.saxon.expr.parser;

public enum Optionality {
    REQUIRED,
    OPTIONAL,
    PROHIBITED
}
