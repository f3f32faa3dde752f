// Stand-in for the engine class NamespaceDifferencer: only what this project calls.
package net.sf.saxon.event;

public class NamespaceDifferencer extends ProxyReceiver {

    public NamespaceDifferencer(Receiver next) {
        super(next);
    }
}
