// Stand-in for the engine class AnnotationList: only what this project calls.
package net.sf.saxon.query;

public class AnnotationList {
}
