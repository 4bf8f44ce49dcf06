/*
 * Removes a service from the registry, from the requesting user's list and from disk. perform
 * needs the user's add/remove right and an existing registry entry. Other users keep the name in
 * their lists until Login drops it as missing.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

public class RemoveService {

    private static final ILogger LOG = LoggerFactory.getLogger( RemoveService.class );

    /**
     * Set to true whenever this object has already sent an error response.
     */
    public boolean error;

    private String name;

    public RemoveService( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( ServletResponse response, Services services, Users.User user, CfgServlet.Config config )
                            throws IOException {
        // Permission depends only on the canAddRemove flag, not on whether the user lists this
        // service.
        if ( !user.canAddRemove ) {
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            error = true;
            return;
        }
        if ( !services.services.containsKey( name ) ) {
            CfgServlet.sendError( I18N.get( "RemoveService.notexists" ), response );
            error = true;
            return;
        }
        services.services.remove( name );
        user.services.remove( name );
        // The directory removed recursively is the service name resolved against config.baseURL.
        File dir = new File( config.baseURL, name );
        LOG.logDebug( "Removing directory ", dir );
        GuiUtils.delDirRec( dir );
    }
}
