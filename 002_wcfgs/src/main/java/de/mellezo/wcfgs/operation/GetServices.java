package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.data.Services;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;

/**
 * Gets the names of all the services.
 * 
 */
public class GetServices {
    
    /** Whether an error occurred */
    public boolean error;
    
    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response, used to output the names of all services
     * @param services
     *            List of all known services
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, Services services )
                            throws IOException {
        // No charset is given, so names are written in the platform's default encoding, one per
        // line in the map's iteration order.
        PrintWriter out = new PrintWriter(
                                           new OutputStreamWriter(
                                                                   response.getOutputStream() ) );
        for ( Services.Service service : services.services.values() ) {
            out.println( service.name );
        }
        out.close();
    }

}
