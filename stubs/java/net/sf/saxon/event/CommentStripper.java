// Stand-in for the engine class CommentStripper: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;

public class CommentStripper extends ProxyReceiver {

    public CommentStripper(Receiver next) {
        super(next);
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) {
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) {
    }
}
