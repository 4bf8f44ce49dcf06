// Stand-in for the deegree library's class (not served by any registry), written for this project.
// Keeps the sessions of this JVM in memory, by id.
package org.deegree.security.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryBasedSessionManager {

    // an expired session stays known (as expired) this long before it is dropped
    private static final long GRACE = 24 * 3600 * 1000L;

    private static final MemoryBasedSessionManager INSTANCE = new MemoryBasedSessionManager();

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private MemoryBasedSessionManager() {
    }

    public static MemoryBasedSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a session and registers it with the manager; sessions expired long ago are dropped here.
     * 
     * @param duration
     *            lifetime in milliseconds
     */
    public static Session createSession( String user, long duration )
                            throws SessionStatusException {
        if ( user == null || duration <= 0 ) {
            throw new SessionStatusException( "A session needs a user and a positive duration." );
        }
        Iterator<Session> it = INSTANCE.sessions.values().iterator();
        while ( it.hasNext() ) {
            if ( it.next().expiry + GRACE < System.currentTimeMillis() ) {
                it.remove();
            }
        }
        Session s = new Session( user, duration );
        INSTANCE.sessions.put( s.getSessionID().getId(), s );
        return s;
    }

    /**
     * @return the session (possibly expired, see Session.isAlive), or null if the id is unknown
     */
    public Session getSessionByID( String id )
                            throws SessionStatusException {
        if ( id == null ) {
            throw new SessionStatusException( "No session id given." );
        }
        return sessions.get( id );
    }
}
