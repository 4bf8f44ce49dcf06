// Stand-in for the OGC web service servlet of the deegree library, which no registry serves. The service
// template's web.xml names it; it answers GetCapabilities with the service's configuration document, and a WFS
// answers DescribeFeatureType with a feature type's schema and GetFeature with the features of the PostGIS table
// the schema maps, as GML 3.1.
package org.deegree.enterprise.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;

public class OWSServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final NamespaceContext NS = CommonNamespaces.getNamespaceContext();

    private File configuration;

    @Override
    public void init()
                            throws ServletException {
        String service = getInitParameter( "services" );
        configuration = new File( getServletContext().getRealPath( "/WEB-INF/conf/" + service ), service
                                                                                                 + "_configuration.xml" );
    }

    private static String parameter( HttpServletRequest request, String name ) {
        for ( String key : request.getParameterMap().keySet() ) {
            if ( key.equalsIgnoreCase( name ) ) {
                return request.getParameter( key );
            }
        }
        return null;
    }

    private String initParameter( String name, String defaultValue ) {
        String value = getInitParameter( name );
        return value == null ? defaultValue : value;
    }

    /**
     * Only GET is overridden, so a POST gets HttpServlet's default answer. Only GetCapabilities,
     * DescribeFeatureType and GetFeature are served, and GetFeature reads just TYPENAME and
     * MAXFEATURES. Other parameters such as BBOX, FILTER or PROPERTYNAME are ignored, so every row
     * of the table is returned, up to MAXFEATURES. deegree, by contrast, parses XML requests and
     * applies filters.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
                            throws IOException {
        String req = parameter( request, "REQUEST" );
        String type = parameter( request, "TYPENAME" );
        if ( "GetCapabilities".equalsIgnoreCase( req ) ) {
            response.setContentType( "text/xml" );
            // The configuration document is sent unchanged, deegreewfs elements included, whereas
            // deegree builds the capabilities it returns from that configuration.
            Files.copy( configuration.toPath(), response.getOutputStream() );
        } else if ( type != null
                    && ( "GetFeature".equalsIgnoreCase( req ) || "DescribeFeatureType".equalsIgnoreCase( req ) ) ) {
            try {
                // the prefix of TYPENAME is left aside: feature types are told apart by their local names
                Element element = featureType( type.substring( type.indexOf( ':' ) + 1 ) );
                if ( element == null ) {
                    fail( response, "Unknown feature type: " + type );
                } else if ( "DescribeFeatureType".equalsIgnoreCase( req ) ) {
                    response.setContentType( "text/xml" );
                    Files.copy( Paths.get( new URI( element.getOwnerDocument().getDocumentURI() ) ),
                                response.getOutputStream() );
                } else {
                    getFeature( element, parameter( request, "MAXFEATURES" ), response );
                }
            } catch ( Exception e ) {
                fail( response, e.toString() );
            }
        } else {
            fail( response, "Unsupported request: " + req );
        }
    }

    /**
     * Every failure goes out as plain text with status 400, not as the OGC exception report
     * document deegree returns.
     */
    private static void fail( HttpServletResponse response, String message )
                            throws IOException {
        response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
        response.setContentType( "text/plain;charset=UTF-8" );
        response.getWriter().write( message );
    }

    /**
     * @return the feature's element declaration in the schemas of the configuration's data directories, or null
     */
    private Element featureType( String name )
                            throws Exception {
        Element conf = new XMLFragment( configuration ).getRootElement();
        for ( String d : XMLTools.getNodesAsStrings( conf, "//deegreewfs:DataDirectoryList/deegreewfs:DataDirectory",
                                                     NS ) ) {
            File dir = new File( d.trim() ).isAbsolute() ? new File( d.trim() )
                                                        : new File( configuration.getParentFile(), d.trim() );
            File[] files = dir.listFiles();
            for ( File file : files == null ? new File[0] : files ) {
                if ( file.getName().endsWith( ".xsd" ) ) {
                    Element schema = new XMLFragment( file ).getRootElement();
                    for ( Element e : XMLTools.getElements( schema, "xs:element", NS ) ) {
                        if ( e.getAttribute( "name" ).equals( name ) ) {
                            return e;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String quote( String identifier ) {
        return '"' + identifier.replace( "\"", "\"\"" ) + '"';
    }

    private static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    private void getFeature( Element element, String maxFeatures, HttpServletResponse response )
                            throws Exception {
        Element schema = element.getOwnerDocument().getDocumentElement();
        String name = element.getAttribute( "name" );
        String type = element.getAttribute( "type" );
        String appinfo = "xs:annotation/xs:appinfo/";
        String table = XMLTools.getRequiredNodeAsString( element, appinfo + "deegreewfs:table", NS );
        String idPrefix = XMLTools.getRequiredNodeAsString( element, appinfo + "deegreewfs:gmlId/@prefix", NS );
        String idField = XMLTools.getRequiredNodeAsString( element, appinfo
                                                                    + "deegreewfs:gmlId/deegreewfs:MappingField/@field",
                                                           NS );
        List<Element> properties = XMLTools.getElements( schema, "xs:complexType[@name='"
                                                                 + type.substring( type.indexOf( ':' ) + 1 )
                                                                 + "']//xs:sequence/xs:element", NS );
        boolean[] geometry = new boolean[properties.size()];
        StringBuilder sql = new StringBuilder( "SELECT " + quote( idField ) );
        for ( int i = 0; i < geometry.length; ++i ) {
            Element field = XMLTools.getRequiredElement( properties.get( i ), ".//deegreewfs:MappingField", NS );
            String column = quote( field.getAttribute( "field" ) );
            geometry[i] = "GEOMETRY".equals( field.getAttribute( "type" ) );
            // option 4: lines as gml:LineString, not gml:Curve
            sql.append( ", " ).append( geometry[i] ? "ST_AsGML(3, " + column + ", 15, 4)" : column );
        }
        sql.append( " FROM " ).append( quote( table ) ).append( " ORDER BY " ).append( quote( idField ) );
        if ( maxFeatures != null ) {
            sql.append( " LIMIT ?" );
        }

        // registers this web application's driver with the DriverManager
        Class.forName( "org.postgresql.Driver" );
        Connection conn = DriverManager.getConnection( initParameter( "postgisaddress",
                                                                      "jdbc:postgresql://localhost:5432/owsconfig" ),
                                                       initParameter( "postgisuser", "owsconfig" ),
                                                       initParameter( "postgispassword", "owsconfig" ) );
        try {
            PreparedStatement stmt = conn.prepareStatement( sql.toString() );
            if ( maxFeatures != null ) {
                stmt.setInt( 1, Integer.parseInt( maxFeatures ) );
            }
            ResultSet rs = stmt.executeQuery();
            response.setContentType( "text/xml;charset=UTF-8" );
            PrintWriter out = response.getWriter();
            out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection "
                       + "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" "
                       + "xmlns:app=\"" + escape( schema.getAttribute( "targetNamespace" ) ) + "\">\n" );
            while ( rs.next() ) {
                out.print( "<gml:featureMember><app:" + name + " gml:id=\"" + escape( idPrefix + rs.getString( 1 ) )
                           + "\">" );
                for ( int i = 0; i < geometry.length; ++i ) {
                    String value = rs.getString( i + 2 );
                    String property = "app:" + properties.get( i ).getAttribute( "name" );
                    if ( value != null ) {
                        out.print( "<" + property + ">" + ( geometry[i] ? value : escape( value ) ) + "</" + property
                                   + ">" );
                    }
                }
                out.print( "</app:" + name + "></gml:featureMember>\n" );
            }
            out.print( "</wfs:FeatureCollection>\n" );
        } finally {
            conn.close();
        }
    }
}
