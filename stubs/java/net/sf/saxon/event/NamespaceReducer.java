// Stand-in for the engine class NamespaceReducer: only what this project calls.
package net.sf.saxon.event;

public class NamespaceReducer extends ProxyReceiver {

    public NamespaceReducer(Receiver next) {
        super(next);
    }
}
