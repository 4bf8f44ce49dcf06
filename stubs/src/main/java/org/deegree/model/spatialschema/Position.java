// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.spatialschema;

/**
 * A two-dimensional position.
 */
public class Position {

    private final double x;

    private final double y;

    public Position( double x, double y ) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
