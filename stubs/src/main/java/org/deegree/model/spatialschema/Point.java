// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.spatialschema;

/**
 * A point geometry at one position.
 */
public class Point {

    private final Position position;

    public Point( Position position ) {
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }
}
