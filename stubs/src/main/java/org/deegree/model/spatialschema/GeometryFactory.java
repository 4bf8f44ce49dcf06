// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.spatialschema;

public class GeometryFactory {

    /**
     * @param crs
     *            the coordinate system; this project passes null and it is not kept
     */
    public static Envelope createEnvelope( Position min, Position max, Object crs ) {
        return new Envelope( min, max );
    }
}
