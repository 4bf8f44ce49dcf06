/*
 * Replaces the local feature type setup of one service with the feature types and configuration of
 * another. The constructor only checks that both parameters are present. perform checks that the
 * user may change the target service and that both services are registered. It resolves their
 * directories under the configured base, empties or creates the target's featuretypes folder and
 * copies every file from the source's featuretypes folder into it. It then copies the source's
 * wfs_configuration.xml to the target's LOCALWFS_capabilities.xml. An authenticated GET to the
 * target's context on the server finally reloads it.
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

public class OverwriteLocalWFS {

    private static final ILogger LOG = LoggerFactory.getLogger( OverwriteLocalWFS.class );

    /**
     * Set to true whenever this object has already sent an error response.
     */
    public boolean error;

    private String name;

    private String wfsname;

    public OverwriteLocalWFS( Map<String, String> params, ServletResponse response )
                            throws IOException {
        name = params.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
        wfsname = params.get( "wfsname" );
        if ( wfsname == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "WFSNAME" ), response );
            error = true;
            return;
        }
    }

    public void perform( ServletResponse response, Users.User user, Services services, CfgServlet.Config config )
                            throws IOException {
        // Only the target name is checked against the user's list; the source service only needs a
        // registry entry.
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
        Services.Service wfs = services.services.get( wfsname );
        if ( wfs == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "WFSNAME", wfsname ), response );
            error = true;
            return;
        }
        // Paths are each service's base resolved against config.baseURL, for example base svc2
        // gives the folder svc2 inside that directory.
        File wmsbase = new File( config.baseURL, wms.base.toString() );
        File wfsbase = new File( config.baseURL, wfs.base.toString() );
        if ( !wmsbase.exists() ) {
            // Only one directory level is created, so the configured base directory has to exist
            // already.
            if ( !wmsbase.mkdir() ) {
                LOG.logError( "Could not create directory: " + wmsbase.getName() );
                CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
                error = true;
                return;
            }
        }
        File wmsfeaturetypes = new File( wmsbase, "featuretypes" );
        // Old feature type files are deleted first so none survive beside the copied set.
        if ( wmsfeaturetypes.exists() ) {
            GuiUtils.deleteContents( wmsfeaturetypes );
        } else {
            wmsfeaturetypes.mkdir();
        }
        File wfsfeaturetypes = new File( wfsbase, "featuretypes" );
        File[] fs = wfsfeaturetypes.listFiles();
        // A null listing, from a missing or unreadable source folder, copies nothing, and the
        // configuration copy still follows.
        if ( fs != null ) {
            for ( File f : fs ) {
                GuiUtils.writeURL( new FileOutputStream( new File( wmsfeaturetypes, f.getName() ) ), f.toURL() );
            }
        }
        GuiUtils.writeURL( new FileOutputStream( new File( wmsbase, "LOCALWFS_capabilities.xml" ) ),
                           new File( wfsbase, "wfs_configuration.xml" ).toURL() );

        // reload service
        HttpClient client = new HttpClient();
        // The GET uses the server manager credentials for any scope; its response is discarded,
        // and releaseConnection returns the connection.
        GetMethod get = new GetMethod( config.tomcataddress + wms.context );
        get.setDoAuthentication( true );
        client.getState().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( config.tomcatuser, config.tomcatpassword ) );
        client.executeMethod( get );
        get.releaseConnection();
    }

}
