// Stand-in for the engine class RuleTarget: only what this project calls.
package net.sf.saxon.trans.rules;

public interface RuleTarget {
}
