package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletResponse;

/**
 * This class is used to fetch a configuration zip file.
 * 
 */
public class GetConfiguration {

    /** Whether an error occurred */
    public boolean error;
    private String name;
    
    /**
     * Create a new get configuration operation and check (partially) if all the
     * parameters are correctly set.
     * 
     * @param parameters
     *            Various parameters as a map
     * @param response
     *            The servlet response, used to print an error message
     * @throws IOException
     *             If something goes wrong during printing the error message
     *             into the servlet response
     */
    public GetConfiguration( Map<String, String> parameters,
                              ServletResponse response )
                            throws IOException {
        name = parameters.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ),
                                  response );
            error = true;
            return;
        }
    }

    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response
     * @param user
     *            The user who sent this request. Is the user allowed to edit
     *            this service?
     * @param services
     *            Where to look for the service
     * @param config
     *            The servlet configuration, needed to locate the service files
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, Users.User user,
                         Services services, CfgServlet.Config config )
                            throws IOException {
        // Ownership is checked before the name is looked up, so an unknown name that the user does
        // not own gets "not allowed".
        if ( !user.services.contains( name ) ) {
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            error = true;
            return;
        }
        Services.Service service = services.services.get( name );
        if ( service == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid",
                                                  "NAME", name ), response );
            error = true;
            return;
        }
        // The whole base directory of the service is written as a zip archive straight into the
        // response.
        ZipOutputStream out = new ZipOutputStream( response.getOutputStream() );
        GuiUtils.putFiles( out, new File( config.baseURL,
                                                service.base.toString() ) );
        out.close();
    }

}
