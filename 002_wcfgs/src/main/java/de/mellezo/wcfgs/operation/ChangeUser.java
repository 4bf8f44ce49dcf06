/*
 * Collects optional changes to a user, with only the name required. perform lets an account that
 * passes checkAdmin change any user's fields, lets anyone else change only their own password
 * while keeping their current rights and service list, and rejects all other requests.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.framework.util.StringTools;

public class ChangeUser {

    /**
     * true, if an error occured
     */
    public boolean error;

    private String name;

    private String pass;

    /**
     * A Boolean, so that null can record an absent canaddremove parameter as distinct from an
     * explicit false.
     */
    private Boolean canAddRemove;

    private List<String> services;

    /**
     * @param map
     * @param response
     * @throws IOException
     */
    public ChangeUser( Map<String, String> map, ServletResponse response )
                            throws IOException {
        this.name = map.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
        // Unlike AddUser, the password is optional here and stays null when it is not sent.
        pass = map.get( "password" );
        String can = map.get( "canaddremove" );

        if ( can == null ) {
            canAddRemove = null;
        } else {
            canAddRemove = new Boolean( can.equalsIgnoreCase( "true" ) );
        }
        String ss = map.get( "services" );
        if ( ss == null ) {
            // Null likewise marks an absent services parameter.
            services = null;
        } else {
            services = StringTools.toList( ss, ",", true );
        }
    }

    /**
     * @param servlet
     * @param response
     * @param user
     * @param config
     * @throws IOException
     */
    public void perform( CfgServlet servlet, ServletResponse response, Users.User user, CfgServlet.Config config )
                            throws IOException {
        if ( CfgServlet.checkAdmin( response, user, config, false ) ) {
            servlet.updateUser( response, name, pass, canAddRemove, services );
        } else if ( name.equals( user.name ) ) { // regular user renewing own password
            // The caller's current flag and services replace whatever was submitted, so a
            // non-admin cannot widen their own rights through this request.
            servlet.updateUser( response, name, pass, new Boolean( user.canAddRemove ), user.services );
        } else {
            error = true;
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
        }
    }
}
