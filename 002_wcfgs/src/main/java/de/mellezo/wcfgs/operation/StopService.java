/*
 * Stops a deployed service through the server manager. The constructor requires the name
 * parameter. perform accepts only names found in the service registry, sending the shared
 * not-exists message otherwise, and then asks TomcatManager to stop that web application.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.TomcatManager;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletResponse;

public class StopService {

    public boolean error;

    private String name;

    public StopService( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( ServletResponse response, Services services, CfgServlet.Config config )
                            throws IOException {
        if ( !services.services.containsKey( name ) ) {
            CfgServlet.sendError( I18N.get( "RemoveService.notexists" ), response );
            error = true;
            return;
        }
        // The registry key is used directly as the application name to stop.
        TomcatManager.manageService( config.tomcataddress, config.tomcatuser, config.tomcatpassword, name, TomcatManager.Action.stop);
    }
}
