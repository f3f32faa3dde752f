// Stand-in for the engine class CharacterMap: only what this project calls.
package net.sf.saxon.serialize;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;

public class CharacterMap {

    private final StructuredQName name;

    public CharacterMap(StructuredQName name) {
        this.name = name;
    }

    public void export(ExpressionPresenter out) {
        out.startElement("charMap");
        out.emitAttribute("name", name);
        out.endElement();
    }
}
