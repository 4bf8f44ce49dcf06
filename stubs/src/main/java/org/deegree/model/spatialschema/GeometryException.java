// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.spatialschema;

public class GeometryException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeometryException( String message ) {
        super( message );
    }
}
