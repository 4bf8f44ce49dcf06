/*
 * Creates a new WCS service from a local WMS that the user owns. The constructor reads the source
 * name and the new name. perform then validates them and copies the WMS's
 * LOCALWCS_capabilities.xml into a new wcs_configuration.xml whose online resources it points at
 * the new service. It also copies the coverages directory, unpacks the webapp template and sets
 * the "services" init-param in web.xml to "wcs". The public error flag records whether any step
 * failed, and the new service goes into the shared Services map and the user's list only after
 * every step has succeeded.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletResponse;
import javax.xml.transform.TransformerException;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is used to extract a WCS from data of a local WMS.
 * 
 */
public class ExtractLocalWCS {
    
    private static final ILogger LOG = LoggerFactory.getLogger (ExtractLocalWCS.class);

    /**
     * Binds the deegreewcs and wcs prefixes used by the XPath queries on the copied configuration.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();
    
    /** Whether an error occurred */
    public boolean error;
    /**
     * Name of the source WMS, looked up in the services map.
     */
    private String name;
    /**
     * Name of the new WCS; it is also the directory created under baseURL and, with a leading
     * slash, the URL context.
     */
    private String wcsname;
    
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
    public ExtractLocalWCS( Map<String, String> parameters,
                            ServletResponse response )
                            throws IOException {
        // Each missing parameter sends one error and returns at once, so if name is missing
        // wcsname stays null and error is the only sign; perform relies on both fields being set.
        name = parameters.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ),
                                  response );
            error = true;
            return;
        }
        wcsname = parameters.get( "wcsname" );
        if ( wcsname == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset",
                                            "WCSNAME" ), response );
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
        // Both names are looked up first so the collision test below can reuse wcs; the checks
        // then run as existence, type, ownership, collision, path, each sending one message and
        // stopping.
        Services.Service wms = services.services.get( name );
        Services.Service wcs = services.services.get( wcsname );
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
        if ( wcs != null ) {
            error = true;
            CfgServlet.sendError( I18N.get( "CreateService.exists" ), response );
            return;
        }
        // Canonical-path check before any directory is made, so a wcsname such as "../x" or ""
        // that resolves outside or onto baseURL is rejected without touching the disk.
        if ( !isBelow( new File( config.baseURL, "" ),
                       new File( config.baseURL, wcsname ) ) ) {
            error = true;
            CfgServlet.sendError( I18N.get( "General.parameternotvalid",
                                            "WCSNAME", wcsname ), response );
            return;
        }

        // f is the absolute configuration directory, while relative holds the same path relative
        // to baseURL for the service record, resolved against baseURL the same way wms.base is
        // below.
        File f = new File( config.baseURL, wcsname + "/WEB-INF/conf/wcs" );
        File relative = new File( wcsname + "/WEB-INF/conf/wcs" );
        f.mkdirs();
        // The context is "/" + wcsname and the URL is taken from the WMS, so the new service
        // shares the WMS's host.
        wcs = new Services.Service( wcsname, Services.Type.WCS, relative, "/" + wcsname, wms.url);
        File cFile = new File( f, "wcs_configuration.xml" );
        File wmsFile = new File(
                                 new File( config.baseURL,
                                           wms.base.toString() ),
                                 "LOCALWCS_capabilities.xml" );
        // The template's content becomes the new configuration file, which the next block parses
        // and rewrites in place.
        GuiUtils.writeURL( new FileOutputStream( cFile ), wmsFile.toURL() );
        
        // replace the default online resource with the correct one
        try {
            XMLFragment doc = new XMLFragment( cFile );
            List<Element> es = new LinkedList<Element>();
            // The default online resource and every wcs:OnlineResource are gathered into one list
            // so that all of them receive the same href.
            Element e = XMLTools.getElement( doc.getRootElement(), "//deegreewcs:DefaultOnlineResource", nsContext );
            es.add(e);
            es.addAll( XMLTools.getElements( doc.getRootElement(), "//wcs:OnlineResource", nsContext ) );
            
            for (Element el : es) {
                el.setAttribute( "xlink:href", wcs.url + wcs.context + "/services" );
            }
            
            // The document is parsed into memory before this writer truncates cFile, so the file
            // can be overwritten with its own edited content; try-with-resources closes the writer
            // even if printing fails.
            try ( FileWriter out = new FileWriter( cFile ) ) {
                doc.prettyPrint( out );
            }
        } catch ( SAXException e ) {
            // Each of these branches logs and sets error; directories made so far stay on disk,
            // but the service is not registered.
            LOG.logError( "Could not parse the WCS configuration template.",
                          e );
            error = true;
            return;
        } catch ( TransformerException e ) {
            LOG.logError( "deegree/XML setup is broken.", e );
            error = true;
            return;
        } catch ( XMLParsingException e ) {
            LOG.logError( "Could not parse the WCS configuration template.",
                          e );
            error = true;
            return;
        }
        
        // copy all files in 'coverages'
        File oldCoverages = new File( new File( config.baseURL,
                                             wms.base.toString() ),
                                   "coverages" );
        // listFiles returns null when the WMS has no coverages directory, which the null check
        // below treats as nothing to copy.
        File[] fs = oldCoverages.listFiles();
        // Resolved from the new service's base, so the coverages land beside
        // wcs_configuration.xml.
        File newCoverages = new File( new File( config.baseURL,
                                             wcs.base.toString() ),
                                   "coverages" );
        // Created even when nothing is copied, so the new configuration always has a coverages
        // directory.
        newCoverages.mkdirs();
        if ( fs != null ) {
            // Only the direct entries are copied, each under its own file name.
            for ( File file : fs ) {
                GuiUtils.writeURL( new FileOutputStream( new File(
                                                                   newCoverages,
                                                                   file.getName() ) ),
                                   file.toURL() );
            }
        }
        
        // The template is unpacked after the configuration was written; with the final false, unzipTo
        // keeps the files that are already there.
        GuiUtils.unzipTo( new ZipInputStream( new FileInputStream( config.template ) ),
                          new File( config.baseURL, wcsname ), false );
        try {
        // edit the web.xml to use the new configuration
            File webxmlfile = new File(
                                        config.baseURL,
                                        wcsname
                                                + "/WEB-INF/web.xml" );
            XMLFragment webxml = new XMLFragment( webxmlfile );
            // The path is relative to the root and uses no namespace context, so it matches
            // init-param children of servlet elements directly under the root.
            List<Element> es = XMLTools.getElements( webxml.getRootElement(), "servlet/init-param",
                                                     null );
            for ( Element e : es ) {
                String name = XMLTools.getRequiredNodeAsString( e, "param-name", null );
                // Only the init-param named "services" is changed; param-name and param-value are
                // required in each init-param visited.
                if ( name.equals( "services" ) ) {
                    Element elem = XMLTools.getRequiredElement( e, "param-value", null );
                    // "wcs" matches the WEB-INF/conf/wcs directory written above.
                    XMLTools.setNodeValue( elem, "wcs" );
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
        // Registration comes last, so a failure anywhere above leaves the name free and the user's
        // list unchanged.
        services.services.put( wcsname, wcs );
        user.services.add( wcsname );
    }

    /**
     * True only when target lies strictly below base after canonicalisation: with base
     * "/srv/apps", "/srv/apps/cov" passes, "/srv/apps" itself fails the length test, and
     * "/srv/appsx" fails because the prefix carries the trailing separator.
     */
    private static boolean isBelow( File base, File target )
                            throws IOException {
        String b = base.getCanonicalPath();
        String t = target.getCanonicalPath();
        // A canonical root such as "/" already ends in the separator, so the separator is not
        // doubled.
        String prefix = b.endsWith( File.separator ) ? b : b + File.separator;
        return t.startsWith( prefix ) && t.length() > prefix.length();
    }

}
