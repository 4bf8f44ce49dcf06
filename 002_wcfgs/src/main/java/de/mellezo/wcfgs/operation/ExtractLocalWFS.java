/*
 * Creates a new WFS service from a local WMS that the user owns. The constructor reads the source
 * name and the new name. perform validates them and copies the WMS's LOCALWFS_capabilities.xml
 * into a new wfs_configuration.xml whose default online resource it points at the new service. It
 * then copies the featuretypes directory, unpacks the webapp template and sets the "services"
 * init-param in web.xml to "wfs". The public error flag records whether a step failed, and the new
 * service joins the shared Services map and the user's list only after all steps have succeeded.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.Users;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletResponse;
import javax.xml.transform.TransformerException;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is used to extract a WFS from data of a local WMS.
 * 
 */
public class ExtractLocalWFS {
    
    private static final ILogger LOG = LoggerFactory.getLogger (ExtractLocalWFS.class);

    /** Whether an error occurred */
    public boolean error;
    /**
     * Name of the source WMS, looked up in the services map.
     */
    private String name;
    /**
     * Name of the new WFS; it is also its directory under baseURL and, with a leading slash, its
     * URL context.
     */
    private String wfsname;
    
    /**
     * Create a new extraction operation and check (partially) if all the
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
    public ExtractLocalWFS( Map<String, String> parameters,
                            ServletResponse response )
                            throws IOException {
        // Each missing parameter sends one error and returns, so when name is missing wfsname
        // stays null and only error signals it; perform relies on both fields being set.
        name = parameters.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ),
                                  response );
            error = true;
            return;
        }
        wfsname = parameters.get( "wfsname" );
        if ( wfsname == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset",
                                            "WFSNAME" ), response );
            error = true;
            return;
        }
    }

    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response, used to inform the user of errors
     * @param config
     *            The servlet configuration, needed to know where to write the
     *            files
     * @param services
     *            New services might need to be added
     * @param user
     *            New services have to be added to this user
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, CfgServlet.Config config,
                         Services services, Users.User user )
                            throws IOException {
        // Both names are looked up first; checks then run as existence, type, ownership,
        // collision, path, each sending one message and stopping.
        Services.Service wms = services.services.get( name );
        Services.Service wfs = services.services.get( wfsname );
        if ( wms == null ) {
            error = true;
            CfgServlet.sendError( I18N.get( "RemoveService.notexists" ),
                                  response );
            return;
        }
        if ( wms.type != Services.Type.WMS ) {
            error = true;
            CfgServlet.sendError(
                                  I18N.get( "EditLocalWFS.wrongservicetype" ),
                                  response );
            return;
        }
        // Only a user who already owns the source WMS may extract from it.
        if ( !user.services.contains( wms.name ) ) {
            error = true;
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            return;
        }
        // An existing service with the requested name is never overwritten.
        if ( wfs != null ) {
            error = true;
            CfgServlet.sendError( I18N.get( "CreateService.exists" ), response );
            return;
        }
        // Rejects a wfsname that canonicalises onto or outside baseURL, such as "" or "../x",
        // before any directory is created.
        if ( !isBelow( new File( config.baseURL, "" ),
                       new File( config.baseURL, wfsname ) ) ) {
            error = true;
            CfgServlet.sendError( I18N.get( "General.parameternotvalid",
                                            "WFSNAME", wfsname ), response );
            return;
        }

        // f is the absolute configuration directory, while relative is the same path relative to
        // baseURL for the service record.
        File f = new File( config.baseURL, wfsname + "/WEB-INF/conf/wfs" );
        File relative = new File( wfsname + "/WEB-INF/conf/wfs" );
        f.mkdirs();
        // The URL is taken from the WMS and the context is "/" + wfsname.
        wfs = new Services.Service( wfsname, Services.Type.WFS, relative, "/" + wfsname, wms.url);
        File cFile = new File( f, "wfs_configuration.xml" );
        File wmsFile = new File(
                                 new File( config.baseURL,
                                           wms.base.toString() ),
                                 "LOCALWFS_capabilities.xml" );
        // The template's content becomes the new configuration file, which the next block rewrites
        // in place.
        GuiUtils.writeURL( new FileOutputStream( cFile ), wmsFile.toURL() );
        
        // replace the default online resource with the correct one
        try {
            XMLFragment doc = new XMLFragment( cFile );
            // Only the deegreewfs:DefaultOnlineResource element is updated here.
            Element e = XMLTools.getElement( doc.getRootElement(), "//deegreewfs:DefaultOnlineResource", CommonNamespaces.getNamespaceContext() );
            e.setAttribute( "xlink:href", wfs.url + wfs.context + "/services" );
            // Parsing finished before this writer truncates cFile, so the edited document can
            // replace the file it came from.
            try ( FileWriter out = new FileWriter( cFile ) ) {
                doc.prettyPrint( out );
            }
        } catch ( SAXException e ) {
            // Each branch logs and sets error; directories already made stay, and the service is
            // not registered.
            LOG.logError( "Could not parse the WFS configuration template.",
                          e );
            error = true;
            return;
        } catch ( TransformerException e ) {
            LOG.logError( "deegree/XML setup is broken.", e );
            error = true;
            return;
        } catch ( XMLParsingException e ) {
            LOG.logError( "Could not parse the WFS configuration template.",
                          e );
            error = true;
            return;
        }
        
        // copy all files in 'featuretypes'
        File oldFeaturetypes = new File( new File( config.baseURL,
                                             wms.base.toString() ),
                                   "featuretypes" );
        // null when the WMS has no featuretypes directory; the null check below then skips
        // copying.
        File[] fs = oldFeaturetypes.listFiles();
        // Resolved from the new service's base, so the feature types sit beside
        // wfs_configuration.xml.
        File newFeaturetypes = new File( new File( config.baseURL,
                                             wfs.base.toString() ),
                                   "featuretypes" );
        // Created even when there is nothing to copy.
        newFeaturetypes.mkdirs();
        if ( fs != null ) {
            for ( File file : fs ) {
                // Only direct entries are copied, each keeping its file name.
                GuiUtils.writeURL( new FileOutputStream( new File(
                                                                   newFeaturetypes,
                                                                   file.getName() ) ),
                                   file.toURL() );
            }
        }
        
        // The template is unpacked after the configuration was written; with the final false, unzipTo
        // keeps the files that are already there.
        GuiUtils.unzipTo( new ZipInputStream( new FileInputStream( config.template ) ),
                          new File( config.baseURL, wfsname ), false );
        try {
        // edit the web.xml to use the new configuration
            File webxmlfile = new File(
                                        config.baseURL,
                                        wfsname
                                                + "/WEB-INF/web.xml" );
            XMLFragment webxml = new XMLFragment( webxmlfile );
            // Matches init-param children of servlet elements directly under the root, without
            // namespaces.
            List<Element> es = XMLTools.getElements( webxml.getRootElement(), "servlet/init-param",
                                                     null );
            for ( Element e : es ) {
                String name = XMLTools.getRequiredNodeAsString( e, "param-name", null );
                // Only the "services" init-param is changed; param-name and param-value are
                // required in each one visited.
                if ( name.equals( "services" ) ) {
                    Element elem = XMLTools.getRequiredElement( e, "param-value", null );
                    // "wfs" matches the WEB-INF/conf/wfs directory written above.
                    XMLTools.setNodeValue( elem, "wfs" );
                }
            }
            try ( FileWriter out = new FileWriter( webxmlfile ) ) {
                webxml.prettyPrint( out );
            }
        } catch ( SAXException e ) {
            LOG.logError( "The template contains an invalid web.xml file.", e );
            CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
            error = true;
            return;
        } catch ( XMLParsingException e ) {
            LOG.logError( "The template contains an invalid web.xml file.", e );
            CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
            error = true;
            return;
        } catch ( TransformerException e ) {
            LOG.logError( "Messed up deegree version/XML transformers?", e );
            CfgServlet.sendError( I18N.get( "General.internalerror" ), response );
            error = true;
            return;
        }
        // Registration comes last, so any failure above leaves the name free and the user's list
        // unchanged.
        services.services.put( wfsname, wfs );
        user.services.add( wfsname );
    }

    /**
     * True only when target's canonical path is strictly below base; with base "/srv/apps",
     * "/srv/apps/roads" passes, while "/srv/apps" and "/srv/appsx" fail.
     */
    private static boolean isBelow( File base, File target )
                            throws IOException {
        String b = base.getCanonicalPath();
        String t = target.getCanonicalPath();
        String prefix = b.endsWith( File.separator ) ? b : b + File.separator;
        return t.startsWith( prefix ) && t.length() > prefix.length();
    }

}
