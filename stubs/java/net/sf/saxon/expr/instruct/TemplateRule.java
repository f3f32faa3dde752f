// Stand-in for the engine class TemplateRule: only what this project calls.
package net.sf.saxon.expr.instruct;

public class TemplateRule {
}
