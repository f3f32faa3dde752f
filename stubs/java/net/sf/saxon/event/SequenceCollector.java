// Stand-in for the engine class SequenceCollector: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;

public class SequenceCollector extends SequenceWriter {

    private final List<Item> items = new ArrayList<>();

    public SequenceCollector(PipelineConfiguration pipe) {
        super(pipe);
    }

    @Override
    public void write(Item item) {
        items.add(item);
    }

    public Item getFirstItem() {
        return items.isEmpty() ? null : items.get(0);
    }
}
