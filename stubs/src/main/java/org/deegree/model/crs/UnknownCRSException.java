// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.crs;

public class UnknownCRSException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownCRSException( String message ) {
        super( message );
    }
}
