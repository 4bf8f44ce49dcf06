// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.security.session;

public class SessionStatusException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionStatusException( String message ) {
        super( message );
    }
}
