/*
 * Authenticates a user and opens a session. The constructor only reads the user and password
 * parameters; when either is absent it sends an error and sets error. perform hashes the password,
 * compares it with the stored hash, creates a session of the given duration and writes the session
 * ID followed by the user's services and the state the server reports for each. Services the user
 * still lists but which no longer exist in the registry are dropped from the user record
 * afterwards, and the user store is saved through the servlet.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.TomcatManager;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;
import de.mellezo.wcfgs.util.MD5Hasher;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletResponse;

import org.deegree.security.session.MemoryBasedSessionManager;
import org.deegree.security.session.SessionStatusException;

public class Login {

    /**
     * Set to true whenever this object has already sent an error response.
     */
    public boolean error;

    private String user;

    private String pass;

    public Login( Map<String, String> params, ServletResponse response )
                            throws IOException {
        String user = params.get( "user" );
        if ( user == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "USER" ), response );
            error = true;
            return;
        }
        String pass = params.get( "password" );
        if ( pass == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "PASSWORD" ), response );
            error = true;
            return;
        }
        this.user = user;
        this.pass = pass;
    }

    public void perform( ServletResponse response, Users users, Services services, int duration, CfgServlet servlet,
                         CfgServlet.Config config )
                            throws IOException {
        String pass = MD5Hasher.getMD5( this.pass );
        // Checked first so the .pass lookup below cannot hit a missing user; an unknown user gets
        // the same message as a wrong password.
        if ( users.users.get( user ) == null ) {
            CfgServlet.sendError( I18N.get( "Login.invaliduserpass" ), response );
            error = true;
            return;
        }
        // Stored passwords are kept as hashes; the comparison ignores case, so digests that differ
        // only in letter case still match.
        if ( pass.equalsIgnoreCase( users.users.get( user ).pass ) ) {
            TreeMap<String, String> serviceState = TomcatManager.getServicesState( config.tomcataddress, config.tomcatuser,
                                                                                   config.tomcatpassword );
            // Must come before getWriter, because the servlet writer takes its character encoding
            // when it is first obtained.
            response.setCharacterEncoding( "UTF-8" );
            String session;
            try {
                session = MemoryBasedSessionManager.createSession( user, duration ).getSessionID().getId();
            } catch ( SessionStatusException e ) {
                // A session that cannot be created is reported with the same invalid-login
                // message.
                CfgServlet.sendError( I18N.get("Login.invaliduserpass"), response );
                error = true;
                return;
            }
            PrintWriter out = new PrintWriter( response.getWriter() );
            out.println( session );
            // Stale entries are collected here and removed only after the loop, so the list being
            // iterated is not changed mid-iteration.
            LinkedList<String> removedServices = new LinkedList<String>();
            Users.User usr = users.users.get( user );
            for ( String s : usr.services ) {
                Services.Service ser = services.services.get( s );
                if ( ser == null ) {
                    removedServices.add( s );
                    continue;
                }
                // Format is name=type=state; a service the server reports no state for prints its
                // state as null.
                out.println( s + '=' + ser.type + '=' + serviceState.get( s ) );
            }
            out.close();
            if ( !removedServices.isEmpty() ) {
                for ( String s : removedServices ) {
                    usr.services.remove( s );
                }
                // Persists the pruned service list; this is reached only when at least one entry
                // was dropped.
                servlet.updateUsers();
            }
        } else {
            CfgServlet.sendError( I18N.get( "Login.invaliduserpass" ), response );
            error = true;
        }
    }

}
