package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import javax.servlet.ServletResponse;

/**
 * Find out the name of a service based on its URL.
 * 
 */
public class FindService {
    
    /** Whether an error occurred */
    public boolean error;
    
    private String url;
    
    /**
     * Create a new findservice operation and check (partially) if all the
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
    public FindService( Map<String, String> parameters,
                        ServletResponse response )
                            throws IOException {
        url = parameters.get( "url" );
        if ( url == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "URL" ),
                                  response );
            error = true;
            return;
        }
    }

    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response, used to output the name of the found
     *            service
     * @param services
     *            A list of all the services that we have
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, Services services )
                            throws IOException {
        for ( Services.Service service : services.services.values() ) {
            String u = service.url;
            if ( u.endsWith( "/" ) ) {
                u = u.substring( 0, u.length() - 1 );
            }
            u = u + service.context + "/services";
            // The case is ignored in the comparison, and the first match wins.
            if ( u.equalsIgnoreCase( url ) ) {
                PrintStream out = new PrintStream( response.getOutputStream() );
                out.println( service.name );
                out.close();
                // If no service matches, nothing is written and error stays false, so the response
                // body is empty.
                return;
            }
        }
    }

}
