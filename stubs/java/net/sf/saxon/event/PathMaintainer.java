// Stand-in for the engine class PathMaintainer: only what this project calls.
package net.sf.saxon.event;

public class PathMaintainer extends ProxyReceiver {
    public PathMaintainer(Receiver next) {
        super(next);
    }
}
