/*
 * Looks up one registered service by name and replies with its endpoint address, or with an error
 * when the name parameter is missing or the name is unknown.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletResponse;

public class DescribeService {

    /**
     * true, if an error occured
     */
    public boolean error;

    private String name;

    /**
     * @param map
     * @param response
     * @throws IOException 
     */
    public DescribeService( Map<String, String> map, ServletResponse response )
                            throws IOException {
        this.name = map.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
    }

    /**
     * @param response
     * @param services
     * @throws IOException
     */
    public void perform( ServletResponse response, Services services )
                            throws IOException {
        // The not-found case reuses the RemoveService.notexists message.
        Services.Service service = services.services.get( name );
        if ( service == null ) {
            CfgServlet.sendError( I18N.get( "RemoveService.notexists" ), response );
            error = true;
            return;
        }
        PrintWriter out = new PrintWriter( response.getWriter() );
        // This has the same form as the links CreateService writes: url, then context, then
        // /services, so U/demo/services for url U and name demo.
        out.println( service.url + service.context + "/services" );
        out.close();
    }
}
