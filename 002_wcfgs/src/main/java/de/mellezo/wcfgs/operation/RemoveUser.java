/*
 * Removes a user by name. The constructor requires the name parameter and reports its absence;
 * perform passes the name to the servlet, which does the removal with no further check in this
 * class.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletResponse;

public class RemoveUser {

    public boolean error;

    private String name;

    public RemoveUser( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( CfgServlet servlet )
                            throws IOException {
        servlet.removeUser( name );
    }
}
