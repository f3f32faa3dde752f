// Stand-in for the engine class AnyExternalObject: only what this project calls.
package net.sf.saxon.value;

public interface AnyExternalObject {

    Object getWrappedObject();
}
