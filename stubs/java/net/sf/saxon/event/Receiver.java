// Stand-in for the engine class Receiver: only what this project calls.
package net.sf.saxon.event;

public interface Receiver {
}
