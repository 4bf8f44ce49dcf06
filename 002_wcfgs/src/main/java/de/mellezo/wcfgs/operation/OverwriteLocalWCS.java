/*
 * Replaces the local coverage setup of one service with the coverages and configuration of
 * another. The constructor only checks that both parameters are present. perform checks that the
 * requesting user may change the target service and that both names exist in the service registry,
 * then works on their directories under the configured base. It empties or creates the target's
 * coverages folder, copies every file from the source's coverages folder into it, and copies the
 * source's wcs_configuration.xml to the target's LOCALWCS_capabilities.xml. Finally a GET to the
 * target's context on the server reloads it.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

public class OverwriteLocalWCS {

    private static final ILogger LOG = LoggerFactory.getLogger( OverwriteLocalWCS.class );

    /**
     * Set to true whenever this object has already sent an error response.
     */
    public boolean error;

    private String name;

    private String wcsname;

    public OverwriteLocalWCS( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
        wcsname = params.get( "wcsname" );
        if ( wcsname == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "WCSNAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( ServletResponse response, Users.User user, Services services, CfgServlet.Config config )
                            throws IOException {
        // Only the target name must be in the user's list; the source service only has to exist in
        // the registry.
        if ( !user.services.contains( name ) ) {
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            error = true;
            return;
        }
        Services.Service wms = services.services.get( name );
        if ( wms == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "NAME", name ), response );
            error = true;
            return;
        }
        Services.Service wcs = services.services.get( wcsname );
        if ( wcs == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "WCSNAME", wcsname ), response );
            error = true;
            return;
        }
        // Each path is the service's base resolved against config.baseURL, so a base of svc1 gives
        // the folder svc1 inside that directory.
        File wmsbase = new File( config.baseURL, wms.base.toString() );
        File wcsbase = new File( config.baseURL, wcs.base.toString() );
        if ( !wmsbase.exists() ) {
            // mkdir creates one level only, so the configured base directory itself must already
            // exist.
            if ( !wmsbase.mkdir() ) {
                LOG.logError( "Could not create directory: " + wmsbase.getName() );
                CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
                error = true;
                return;
            }
        }
        File wmscoverages = new File( wmsbase, "coverages" );
        // Emptied rather than left as is, so earlier coverage files cannot remain next to the
        // newly copied ones.
        if ( wmscoverages.exists() ) {
            GuiUtils.deleteContents( wmscoverages );
        } else {
            wmscoverages.mkdir();
        }
        File wcscoverages = new File( wcsbase, "coverages" );
        File[] fs = wcscoverages.listFiles();
        // listFiles yields null when the source folder is missing or unreadable; then no coverages
        // are copied, but the capabilities copy below still runs.
        if ( fs != null ) {
            for ( File f : fs ) {
                GuiUtils.writeURL( new FileOutputStream( new File( wmscoverages, f.getName() ) ), f.toURL() );
            }
        }
        GuiUtils.writeURL( new FileOutputStream( new File( wmsbase, "LOCALWCS_capabilities.xml" ) ),
                           new File( wcsbase, "wcs_configuration.xml" ).toURL() );

        // reload service
        HttpClient client = new HttpClient();
        // The reload request authenticates with the server manager credentials for any host and
        // realm; its response is not read, and releaseConnection frees the connection.
        GetMethod get = new GetMethod( config.tomcataddress + wms.context );
        get.setDoAuthentication( true );
        client.getState().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( config.tomcatuser, config.tomcatpassword ) );
        client.executeMethod( get );
        get.releaseConnection();
    }

}
