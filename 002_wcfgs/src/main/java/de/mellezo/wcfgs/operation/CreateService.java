/*
 * Creates a new service instance for a user. The constructor checks the name, URL and type
 * parameters. perform checks rights and name clashes, builds the configuration directory under
 * config.baseURL, and fills it from the type's templates with the online-resource links pointed at
 * the new service. It then unpacks the application template zip into the same tree, sets the
 * services init-param in its web.xml, and registers the service. Failures set error and either
 * send a message to the client or, for the configuration templates, only log; a failed mkdirs
 * throws instead.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.data.Services;
import de.mellezo.wcfgs.data.TomcatManager;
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

public class CreateService {

    private static final ILogger LOG = LoggerFactory.getLogger( CreateService.class );

    /**
     * Namespace bindings for the prefixed XPath expressions below, such as
     * deegreewms:DefaultOnlineResource; the unprefixed OnlineResource lookup passes null instead.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * true, if an error occured
     */
    public boolean error;

    private String name;

    private String url;

    private Services.Type type;

    /**
     * @param map
     * @param response
     * @throws IOException
     */
    public CreateService( Map<String, String> map, ServletResponse response )
                            throws IOException {
        this.name = map.get( "name" );
        if ( name == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "NAME" ), response );
            error = true;
            return;
        }
        // The name becomes both a directory and the context path, so it must be a single path
        // component; see isDirectoryName.
        if ( !isDirectoryName( name ) ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "NAME", name ), response );
            error = true;
            return;
        }
        url = map.get( "url" );
        if ( url == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "URL" ), response );
            error = true;
            return;
        }
        String type = map.get( "type" );
        if ( type == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "TYPE" ), response );
            error = true;
            return;
        }
        // Only wms, wfs and wcs are accepted, in any case; anything else, including oth, leaves
        // this.type null and is rejected below.
        if ( type.equalsIgnoreCase( "wms" ) ) {
            this.type = Services.Type.WMS;
        }
        if ( type.equalsIgnoreCase( "wfs" ) ) {
            this.type = Services.Type.WFS;
        }
        if ( type.equalsIgnoreCase( "wcs" ) ) {
            this.type = Services.Type.WCS;
        }
        if ( this.type == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "TYPE", type ), response );
            error = true;
            return;
        }
    }

    /**
     * True only for a single non-empty path component: svc passes, and a/b fails because
     * File.getName returns b. The names . and .. are excluded explicitly because getName returns
     * them unchanged.
     */
    private static boolean isDirectoryName( String name ) {
        return name.length() > 0 && !name.equals( "." ) && !name.equals( ".." )
               && new File( name ).getName().equals( name );
    }

    /**
     * @param response
     * @param user
     * @param services
     * @param config
     * @throws IOException
     */
    public void perform( ServletResponse response, Users.User user, Services services, CfgServlet.Config config )
                            throws IOException {
        // The name must be free both in the local registry and among the applications Tomcat
        // reports, and these clashes are checked only after the user's add/remove right.
        if ( !user.canAddRemove ) {
            CfgServlet.sendError( I18N.get( "General.notallowed" ), response );
            error = true;
            return;
        }
        if ( services.services.containsKey( name ) ) {
            CfgServlet.sendError( I18N.get( "CreateService.exists" ), response );
            error = true;
            return;
        }
        if ( TomcatManager.getServiceNames( config.tomcataddress, config.tomcatuser, config.tomcatpassword ).contains(
                                                                                                                        name ) ) {
            CfgServlet.sendError( I18N.get( "CreateService.exists" ), response );
            error = true;
            return;
        }

        // relative is name/WEB-INF/conf/<type> and is stored as the service's base; f is the same
        // path resolved against config.baseURL.
        File f = null;
        File relative = null;

        if ( type == Services.Type.WMS ) {
            relative = new File( name + "/WEB-INF/conf/wms" );
            f = new File( config.baseURL, relative.toString() );
        }
        if ( type == Services.Type.WFS ) {
            relative = new File( name + "/WEB-INF/conf/wfs" );
            f = new File( config.baseURL, relative.toString() );
        }
        if ( type == Services.Type.WCS ) {
            relative = new File( name + "/WEB-INF/conf/wcs" );
            f = new File( config.baseURL, relative.toString() );
        }

        // mkdirs also creates the name and WEB-INF levels; a failure aborts with an IOException
        // instead of setting error.
        if ( !f.exists() ) {
            if ( !f.mkdirs() ) {
                throw new IOException( I18N.get( "CreateService.couldnotmkdir", f.getAbsolutePath() ) );
            }
        }

        // The context is the name with a leading slash, so demo gives /demo; the links below and
        // DescribeService append /services to it.
        Services.Service service = new Services.Service( name, type, relative, "/" + name, url );

        if ( type == Services.Type.WMS ) {
            // The template is first copied to disk, then re-read, edited and written over the same
            // file.
            File cFile = new File( f, "wms_configuration.xml" );
            GuiUtils.writeURL( new FileOutputStream( cFile ), config.wmsTemplate );
            try {
                XMLFragment doc = new XMLFragment( cFile );

                // For a WMS, the href is set on every unprefixed OnlineResource element plus the
                // single deegreewms:DefaultOnlineResource.
                List<Element> es = XMLTools.getElements( doc.getRootElement(), "//OnlineResource", null );
                Element el = XMLTools.getElement( doc.getRootElement(), "//deegreewms:DefaultOnlineResource", nsContext );
                es.add( el );
                for ( Element e : es ) {
                    // For url U and name demo, each link becomes U/demo/services.
                    e.setAttribute( "xlink:href", url + service.context + "/services" );
                }
                try ( FileWriter out = new FileWriter( cFile ) ) {
                    doc.prettyPrint( out );
                }
            } catch ( SAXException e ) {
                LOG.logError( "Could not parse the WMS configuration template.", e );
                error = true;
                return;
            } catch ( XMLParsingException e ) {
                LOG.logError( "Could not parse the WMS configuration template.", e );
                error = true;
                return;
            } catch ( TransformerException e ) {
                LOG.logError( "deegree/XML setup is broken.", e );
                error = true;
                return;
            }

            // Besides its own configuration, a WMS directory gets copies of the WFS and WCS
            // templates, the styles and the two feature-info stylesheets, none of them edited.
            GuiUtils.writeURL( new FileOutputStream( new File( f, "LOCALWFS_capabilities.xml" ) ), config.wfsTemplate );
            GuiUtils.writeURL( new FileOutputStream( new File( f, "LOCALWCS_capabilities.xml" ) ), config.wcsTemplate );

            GuiUtils.writeURL( new FileOutputStream( new File( f, "styles.xml" ) ), config.stylesTemplate );
            GuiUtils.writeURL( new FileOutputStream( new File( f, "featureinfo2gml.xsl" ) ), config.featureinfo2gmlTemplate );
            GuiUtils.writeURL( new FileOutputStream( new File( f, "featureinfo2html.xsl" ) ),
                               config.featureinfo2htmlTemplate );
        }
        if ( type == Services.Type.WFS ) {
            File cFile = new File( f, "wfs_configuration.xml" );
            GuiUtils.writeURL( new FileOutputStream( cFile ), config.wfsTemplate );
            try {
                XMLFragment doc = new XMLFragment( cFile );

                // A WFS configuration needs only its deegreewfs:DefaultOnlineResource retargeted.
                Element e = XMLTools.getElement( doc.getRootElement(), "//deegreewfs:DefaultOnlineResource", nsContext );
                e.setAttribute( "xlink:href", url + service.context + "/services" );
                try ( FileWriter out = new FileWriter( cFile ) ) {
                    doc.prettyPrint( out );
                }
            } catch ( SAXException e ) {
                LOG.logError( "Could not parse the WFS configuration template.", e );
                error = true;
                return;
            } catch ( TransformerException e ) {
                LOG.logError( "deegree/XML setup is broken.", e );
                error = true;
                return;
            } catch ( XMLParsingException e ) {
                LOG.logError( "Could not parse the WFS configuration template.", e );
                error = true;
                return;
            }
        }
        if ( type == Services.Type.WCS ) {
            File cFile = new File( f, "wcs_configuration.xml" );
            GuiUtils.writeURL( new FileOutputStream( cFile ), config.wcsTemplate );
            try {
                XMLFragment doc = new XMLFragment( cFile );

                List<Element> es = new LinkedList<Element>();
                Element e = XMLTools.getElement( doc.getRootElement(), "//deegreewcs:DefaultOnlineResource", nsContext );
                es.add( e );
                // A WCS has its DefaultOnlineResource and every wcs:OnlineResource element
                // retargeted.
                es.addAll( XMLTools.getElements( doc.getRootElement(), "//wcs:OnlineResource", nsContext ) );
                for ( Element el : es ) {
                    el.setAttribute( "xlink:href", url + service.context + "/services" );
                }
                try ( FileWriter out = new FileWriter( cFile ) ) {
                    doc.prettyPrint( out );
                }
            } catch ( SAXException e ) {
                LOG.logError( "Could not parse the WCS configuration template.", e );
                error = true;
                return;
            } catch ( TransformerException e ) {
                LOG.logError( "deegree/XML setup is broken.", e );
                error = true;
                return;
            } catch ( XMLParsingException e ) {
                LOG.logError( "Could not parse the WCS configuration template.", e );
                error = true;
                return;
            }

        }

        // The application template is unpacked into baseURL/name only after the configuration
        // files exist, into the same tree that already holds WEB-INF/conf.
        GuiUtils.unzipTo( new ZipInputStream( new FileInputStream( config.template ) ),
                          new File( config.baseURL, name ), false );

        try {
            File webxmlfile = new File( config.baseURL, name + "/WEB-INF/web.xml" );
            XMLFragment webxml = new XMLFragment( webxmlfile );
            // The web.xml comes from the unpacked template; the param-value of each servlet
            // init-param named services is set to the lowercase type, such as wfs.
            List<Element> es = XMLTools.getElements( webxml.getRootElement(), "servlet/init-param", null );
            for ( Element e : es ) {
                // This local name shadows the service-name field only inside the loop; the
                // registration at the end uses the field.
                String name = XMLTools.getRequiredNodeAsString( e, "param-name", null );
                if ( name.equals( "services" ) ) {
                    Element elem = XMLTools.getRequiredElement( e, "param-value", null );
                    if ( type == Services.Type.WMS ) {
                        XMLTools.setNodeValue( elem, "wms" );
                    }
                    if ( type == Services.Type.WFS ) {
                        XMLTools.setNodeValue( elem, "wfs" );
                    }
                    if ( type == Services.Type.WCS ) {
                        XMLTools.setNodeValue( elem, "wcs" );
                    }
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

        // Registration happens only after every earlier step has succeeded, and changes only the
        // in-memory registry and the creating user's service list.
        services.services.put( name, service );
        user.services.add( name );
    }
}
