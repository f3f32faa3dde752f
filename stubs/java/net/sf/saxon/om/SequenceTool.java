// Stand-in for the engine class SequenceTool: only what this project calls.
package net.sf.saxon.om;

import java.util.Arrays;

public class SequenceTool {

    public static Sequence[] fromItems(Item... items) {
        return Arrays.copyOf(items, items.length, Sequence[].class);
    }
}
