// Stand-in for the engine class UnprefixedElementMatchingPolicy: only what this project calls.
package net.sf.saxon.s9api;

public enum UnprefixedElementMatchingPolicy {
    DEFAULT_NAMESPACE,
    ANY_NAMESPACE,
    DEFAULT_NAMESPACE_OR_NONE
}
