/*
 * Replaces a service's whole configuration directory with the contents of a zip archive sent as
 * the request body. The constructor requires the name parameter. perform checks that the user
 * lists that service and that it exists, makes sure its directory under the configured base
 * exists, empties it and unpacks the archive into it. It then reloads the service by an
 * authenticated GET to its context on the server.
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
import java.util.zip.ZipInputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

public class PutConfiguration {

    private static final ILogger LOG = LoggerFactory.getLogger( PutConfiguration.class );

    /**
     * Set to true whenever this object has already sent an error response.
     */
    public boolean error;

    private String name;

    public PutConfiguration( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( ServletRequest request, ServletResponse response, Users.User user, Services services, CfgServlet.Config config )
                            throws IOException {
        if ( !user.services.contains( name ) ) {
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            error = true;
            return;
        }
        Services.Service service = services.services.get( name );
        if ( service == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "NAME", name ), response );
            error = true;
            return;
        }
        // The zip stream wraps the request body and is closed on every path, including the early
        // return below.
        ZipInputStream in = new ZipInputStream( request.getInputStream() );
        File base = new File( config.baseURL, service.base.toString() );
        if ( !base.exists() ) {
            // Only one directory level is created; on failure the directory name is logged and the
            // client gets a generic internal error.
            if ( !base.mkdir() ) {
                LOG.logError( "Could not create directory: " + base.getName() );
                CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
                in.close();
                error = true;
                return;
            }
        }
        // Deleting before unpacking means files absent from the archive disappear; finally closes
        // the stream even if either step throws, and such an exception skips the reload.
        try {
            GuiUtils.deleteContents( base );
            GuiUtils.unzipTo( in, base, false );
        } finally {
            in.close();
        }

        // reload service
        HttpClient client = new HttpClient();
        // The reload GET authenticates with the server manager credentials; its response is not
        // inspected.
        GetMethod get = new GetMethod( config.tomcataddress + service.context );
        get.setDoAuthentication( true );
        client.getState().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( config.tomcatuser, config.tomcatpassword ) );
        client.executeMethod( get );
        get.releaseConnection();
    }

}
