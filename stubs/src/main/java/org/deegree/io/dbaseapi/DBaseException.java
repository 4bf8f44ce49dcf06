// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.io.dbaseapi;

public class DBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBaseException( String message ) {
        super( message );
    }
}
