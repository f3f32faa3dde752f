// Stand-in for the engine class HostLanguage: only what this project calls.
package net.sf.saxon.s9api;

public enum HostLanguage {
    XSLT, XQUERY, XPATH, XML_SCHEMA
}
