// Stand-in for the engine class XSLPackage: only what this project calls.
package net.sf.saxon.style;

public abstract class XSLPackage extends StyleElement {
}
