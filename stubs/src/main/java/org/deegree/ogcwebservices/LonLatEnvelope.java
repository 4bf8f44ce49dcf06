// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.ogcwebservices;

import org.deegree.model.spatialschema.Point;

/**
 * The lon/lat envelope of a coverage: its min and max corner.
 */
public class LonLatEnvelope {

    private final Point min;

    private final Point max;

    public LonLatEnvelope( Point min, Point max ) {
        this.min = min;
        this.max = max;
    }

    public Point getMin() {
        return min;
    }

    public Point getMax() {
        return max;
    }
}
