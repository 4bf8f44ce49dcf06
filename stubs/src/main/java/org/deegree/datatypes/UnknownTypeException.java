// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.datatypes;

public class UnknownTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownTypeException( String message ) {
        super( message );
    }
}
