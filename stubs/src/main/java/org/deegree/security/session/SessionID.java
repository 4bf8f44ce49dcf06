// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.security.session;

import java.security.SecureRandom;

public class SessionID {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    SessionID() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes( bytes );
        StringBuilder sb = new StringBuilder();
        for ( byte b : bytes ) {
            sb.append( String.format( "%02x", b & 0xff ) );
        }
        id = sb.toString();
    }

    /**
     * @return 48 random hex digits
     */
    public String getId() {
        return id;
    }
}
