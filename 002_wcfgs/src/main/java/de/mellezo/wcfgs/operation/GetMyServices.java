package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.TomcatManager;
import de.mellezo.wcfgs.data.Users;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.servlet.ServletResponse;

/**
 * Gets the names of all the services the current user is allowed to edit.
 * 
 */
public class GetMyServices {
    
    /** Whether an error occurred */
    public boolean error;
    
    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response, used to output the name, type and state
     *            of each of the user's services
     * @param user
     *            The user who fetched this request
     * @param services
     *            List of all known services
     * @param servlet
     *            The servlet this operation is called from. Currently only used
     *            to update the user configuration when needed.
     * @param config
     *            The servlet configuration, needed to query the Tomcat manager
     *            for the state of the services
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, Users.User user,
                         Services services, CfgServlet servlet,
                         CfgServlet.Config config )
                            throws IOException {
        // States are fetched once for all services; a service that is missing from the map is
        // printed as "null".
        TreeMap<String, String> serviceState = TomcatManager.getServicesState(
                                                config.tomcataddress,
                                                config.tomcatuser,
                                                config.tomcatpassword );
        response.setCharacterEncoding( "UTF-8" );
        PrintWriter out = new PrintWriter( response.getWriter() );
        LinkedList<String> removedServices = new LinkedList<String>();
        // Each line has the form name=type=state.
        for ( String s : user.services ) {
            Services.Service ser = services.services.get( s );
            if ( ser == null ) {
                // Names are collected and removed after the loop, because removing while iterating
                // over user.services would break the iteration.
                removedServices.add( s );
                continue;
            }
            out.println( s + "=" + ser.type + "="
                    + serviceState.get( s ) );
        }
        out.close();
        // The user configuration is saved only when stale names were actually dropped.
        if ( !removedServices.isEmpty() ) {
            for ( String s : removedServices ) {
                user.services.remove( s );
            }
            servlet.updateUsers();
        }
    }

}
