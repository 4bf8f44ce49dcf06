// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.security.session;

public class Session {

    private final SessionID sessionID = new SessionID();

    private final String user;

    final long expiry;

    Session( String user, long duration ) {
        this.user = user;
        expiry = System.currentTimeMillis() + duration;
    }

    public SessionID getSessionID() {
        return sessionID;
    }

    public String getUser() {
        return user;
    }

    /**
     * @return false once the duration given at creation has passed
     */
    public boolean isAlive() {
        return System.currentTimeMillis() < expiry;
    }
}
