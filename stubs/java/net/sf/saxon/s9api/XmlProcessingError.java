// Stand-in for the engine class XmlProcessingError: only what this project calls.
package net.sf.saxon.s9api;

public interface XmlProcessingError {

    String getMessage();

    boolean isWarning();

    Location getLocation();
}
