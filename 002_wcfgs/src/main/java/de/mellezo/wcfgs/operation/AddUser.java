/*
 * Reads the parameters for a new user in the constructor, reporting the first missing required one
 * to the client and setting error. perform then rejects a name that already exists and otherwise
 * hands the user to the servlet.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;
import de.mellezo.wcfgs.util.MD5Hasher;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.framework.util.StringTools;

public class AddUser {

    /**
     * true, if an error occured
     */
    public boolean error;

    private String name;

    private String pass;

    private boolean canAddRemove;

    private List<String> services;

    /**
     * @param map
     * @param response
     * @throws IOException 
     */
    public AddUser( Map<String, String> map, ServletResponse response )
                            throws IOException {
        this.name = map.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
        pass = map.get( "password" );
        if ( pass == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "PASSWORD" ), response );
            error = true;
            return;
        }
        // Only the value true, in any case, grants add/remove rights; an absent or any other value
        // gives false.
        String can = map.get( "canaddremove" );
        if ( can == null ) {
            canAddRemove = false;
        } else {
            canAddRemove = can.equalsIgnoreCase( "true" );
        }
        // A comma-separated list, so a,b becomes two service names; an absent parameter yields an
        // empty list.
        String ss = map.get( "services" );
        if ( ss == null ) {
            services = new LinkedList<String>();
        } else {
            services = StringTools.toList( ss, ",", true );
        }
    }

    /**
     * @param response
     * @param servlet
     * @param users
     * @throws IOException 
     */
    public void perform( ServletResponse response, CfgServlet servlet, Users users )
                            throws IOException {
        // perform depends on the constructor having succeeded; name is null if error was set
        // there.
        if ( users.users.get( name ) != null ) {
            CfgServlet.sendError( I18N.get( "AddUser.alreadyexists" ), response );
            error = true;
            return;
        }
        // The password goes through MD5Hasher.getMD5 rather than being passed on as entered.
        servlet.addUser( name, MD5Hasher.getMD5( pass ), canAddRemove, services );
    }

}
