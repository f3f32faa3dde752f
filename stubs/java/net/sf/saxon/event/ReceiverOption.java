// Stand-in for the engine class ReceiverOption: only what this project calls.
package net.sf.saxon.event;

public class ReceiverOption {
    public static final int NONE = 0;
    public static final int DEFAULTED_ATTRIBUTE = 8;
}
