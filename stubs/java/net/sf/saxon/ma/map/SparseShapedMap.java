// Stand-in for the engine class SparseShapedMap: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;

public class SparseShapedMap extends ShapedMap {

    public SparseShapedMap(Shape shape, GroundedValue... values) {
        super(shape, values);
    }
}
