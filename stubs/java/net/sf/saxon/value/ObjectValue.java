// Stand-in for the engine class ObjectValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;

public class ObjectValue<T> implements Item, AnyExternalObject {

    private final T value;

    public ObjectValue(T value) {
        this.value = value;
    }

    public T getObject() {
        return value;
    }

    @Override
    public Genre getGenre() {
        return Genre.EXTERNAL;
    }

    @Override
    public Object getWrappedObject() {
        return value;
    }
}
