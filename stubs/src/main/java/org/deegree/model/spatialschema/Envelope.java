// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.spatialschema;

/**
 * A bounding box from its min and max corner.
 */
public class Envelope {

    private final Position min;

    private final Position max;

    Envelope( Position min, Position max ) {
        this.min = min;
        this.max = max;
    }

    public Position getMin() {
        return min;
    }

    public Position getMax() {
        return max;
    }
}
