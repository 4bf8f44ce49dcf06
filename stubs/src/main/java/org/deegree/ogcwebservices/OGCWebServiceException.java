// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.ogcwebservices;

public class OGCWebServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public OGCWebServiceException( String message ) {
        super( message );
    }
}
