package de.mellezo.deejump.util.data;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jump.feature.AttributeType;
import com.vividsolutions.jump.feature.BasicFeature;
import com.vividsolutions.jump.feature.FeatureSchema;

import de.mellezo.deejump.plugin.wfs.WFServiceWrapper_1_1_0;
import de.mellezo.deejump.ui.DeeJUMPException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.deegree.datatypes.QualifiedName;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.model.feature.Feature;
import org.deegree.model.feature.FeatureCollection;
import org.deegree.ogcbase.CommonNamespaces;
import org.deegree.ogcwebservices.wfs.operation.GetFeature;
import org.w3c.dom.Element;

/**
 * Fetches features from a WFS and turns them into workbench features.
 */
public class JUMPFeatureFactory {

    private static final NamespaceContext NS = CommonNamespaces.getNamespaceContext();

    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Any negative value means requests carry no MAXFEATURES.
     */
    private static int maxFeatures = -1;

    /**
     * @param version
     *            the WFS version
     * @param featureType
     * @param maxFeatures
     *            the request's own limit; null to use the one set by {@link #setMaxFeatures(int)}
     * @return a request for the features of the type
     */
    public static GetFeature createFeatureRequest( String version, QualifiedName featureType, Integer maxFeatures ) {
        // null maps to -1, which createDeegreeFCfromWFS reads as a request to use the global
        // limit.
        return new GetFeature( version, featureType, maxFeatures == null ? -1 : maxFeatures );
    }

    /**
     * @param max
     *            the limit of features for requests without one of their own; -1 for none
     */
    public static void setMaxFeatures( int max ) {
        maxFeatures = max;
    }

    private static String typeName( QualifiedName type )
                            throws IOException {
        // Both values are URL-encoded for the key-value request, so "app:Road" becomes
        // "app%3ARoad", and the parentheses and '=' of the xmlns(...) form are escaped as well.
        return "&TYPENAME=" + URLEncoder.encode( type.getPrefixedName(), "UTF-8" ) + "&NAMESPACE="
               + URLEncoder.encode( "xmlns(" + type.getPrefix() + "=" + type.getNamespace() + ")", "UTF-8" );
    }

    /**
     * Sends the GetFeature request and reads the GML features of the answer.
     * 
     * @param wfs
     * @param req
     * @return the features, their geometries as JTS geometries
     * @throws IOException
     * @throws DeeJUMPException
     *             if the service answers an error
     * @throws XMLParsingException
     *             if the answer is no GML feature collection
     */
    public static FeatureCollection createDeegreeFCfromWFS( WFServiceWrapper_1_1_0 wfs, GetFeature req )
                            throws IOException, DeeJUMPException, XMLParsingException {
        // A negative request limit falls back to the global one. With -1 on the request and 100
        // set globally, MAXFEATURES=100 is sent; with both negative the parameter is left out.
        int max = req.getMaxFeatures() < 0 ? maxFeatures : req.getMaxFeatures();
        Element root = wfs.request( "REQUEST=GetFeature&VERSION=" + req.getVersion() + typeName( req.getTypeName() )
                                    + ( max < 0 ? "" : "&MAXFEATURES=" + max ) );
        FeatureCollection fc = new FeatureCollection();
        // Accepts both the one-per-element featureMember and the grouping featureMembers wrapper.
        for ( Element member : XMLTools.getElements( root, "gml:featureMember/*|gml:featureMembers/*", NS ) ) {
            // A member without gml:id gets an empty id, because DOM returns "" for a missing
            // attribute.
            Feature feature = new Feature( member.getAttributeNS( NS.getNamespaceURI( "gml" ), "id" ) );
            for ( Element property : XMLTools.getElements( member, "*", null ) ) {
                // A property with a child element is read as a geometry, any other as its text. It
                // is keyed by local name, which createFromDeegreeFC later looks up by the schema's
                // attribute name.
                Element geometry = XMLTools.getElement( property, "*", null );
                feature.setProperty( property.getLocalName(), geometry == null ? property.getTextContent()
                                                                               : geometry( geometry ) );
            }
            fc.add( feature );
        }
        return fc;
    }

    private static Geometry geometry( Element e )
                            throws XMLParsingException {
        String name = e.getLocalName();
        if ( name.equals( "Point" ) ) {
            // Only the first coordinate counts, and a Point without a pos throws
            // ArrayIndexOutOfBoundsException.
            return FACTORY.createPoint( coordinates( e )[0] );
        } else if ( name.equals( "LineString" ) || name.equals( "Curve" ) ) {
            return FACTORY.createLineString( coordinates( e ) );
        } else if ( name.equals( "LinearRing" ) ) {
            return FACTORY.createLinearRing( coordinates( e ) );
        }
        // the rest hold their parts in member elements (exterior/interior, pointMember, ...)
        List<Geometry> parts = new ArrayList<Geometry>();
        // Parts are grandchildren, such as Polygon/exterior/LinearRing or
        // MultiPoint/pointMember/Point, and each is parsed recursively.
        for ( Element part : XMLTools.getElements( e, "*/*", null ) ) {
            parts.add( geometry( part ) );
        }
        if ( name.equals( "Polygon" ) ) {
            // The first part is the exterior ring and every later one is a hole, in document
            // order.
            List<Geometry> holes = parts.subList( 1, parts.size() );
            return FACTORY.createPolygon( (LinearRing) parts.get( 0 ), holes.toArray( new LinearRing[holes.size()] ) );
        } else if ( name.equals( "MultiPoint" ) ) {
            return FACTORY.createMultiPoint( parts.toArray( new Point[parts.size()] ) );
        } else if ( name.equals( "MultiCurve" ) || name.equals( "MultiLineString" ) ) {
            return FACTORY.createMultiLineString( parts.toArray( new LineString[parts.size()] ) );
        } else if ( name.equals( "MultiSurface" ) || name.equals( "MultiPolygon" ) ) {
            return FACTORY.createMultiPolygon( parts.toArray( new Polygon[parts.size()] ) );
        } else if ( name.equals( "MultiGeometry" ) ) {
            return FACTORY.createGeometryCollection( parts.toArray( new Geometry[parts.size()] ) );
        }
        throw new XMLParsingException( "Unsupported geometry: " + e.getTagName() );
    }

    /** The coordinates of the gml:pos and gml:posList elements below e. */
    private static Coordinate[] coordinates( Element e )
                            throws XMLParsingException {
        List<Coordinate> list = new ArrayList<Coordinate>();
        for ( Element pos : XMLTools.getElements( e, ".//gml:pos|.//gml:posList", NS ) ) {
            String[] ts = pos.getTextContent().trim().split( "\\s+" );
            // The dimension comes from srsDimension. Without it, a pos takes all its tokens and a
            // posList is read as 2D. For example, posList "1 2 3 4" gives (1,2) and (3,4), while
            // pos "1 2 3" gives (1,2,3).
            int dim = pos.hasAttribute( "srsDimension" ) ? Integer.parseInt( pos.getAttribute( "srsDimension" ) )
                                                         : pos.getLocalName().equals( "pos" ) ? ts.length : 2;
            // A trailing lone token is dropped. 2D coordinates get z as NaN, the JTS marker for no
            // z.
            for ( int i = 0; i + 1 < ts.length; i += dim ) {
                list.add( new Coordinate( Double.parseDouble( ts[i] ), Double.parseDouble( ts[i + 1] ),
                                          dim > 2 ? Double.parseDouble( ts[i + 2] ) : Double.NaN ) );
            }
        }
        return list.toArray( new Coordinate[list.size()] );
    }

    private static AttributeType type( String xsdType ) {
        // Strips the namespace prefix. Without a colon, indexOf gives -1 and the whole name is
        // kept.
        String type = xsdType.substring( xsdType.indexOf( ':' ) + 1 );
        // Any name ending in PropertyType, such as gml:GeometryPropertyType, is taken as a
        // geometry.
        if ( type.endsWith( "PropertyType" ) ) {
            return AttributeType.GEOMETRY;
        } else if ( type.matches( "integer|int|long|short" ) ) {
            return AttributeType.INTEGER;
        } else if ( type.matches( "double|float|decimal" ) ) {
            return AttributeType.DOUBLE;
        }
        return AttributeType.STRING;
    }

    /**
     * Turns the features into workbench features, with the attributes of the feature type's schema (asked from the
     * WFS by DescribeFeatureType) in its order.
     * 
     * @param fc
     * @param defaultGeometry
     *            the geometry of features that have none
     * @param wfs
     * @param featureType
     * @param addGMLId
     *            whether the features get their gml:id as last attribute GML_ID
     * @return the workbench features
     * @throws IOException
     * @throws DeeJUMPException
     *             if the service answers an error
     * @throws XMLParsingException
     *             if the service's schema lacks the feature type
     */
    public static com.vividsolutions.jump.feature.FeatureCollection createFromDeegreeFC( FeatureCollection fc,
                                                                                         Geometry defaultGeometry,
                                                                                         WFServiceWrapper_1_1_0 wfs,
                                                                                         QualifiedName featureType,
                                                                                         boolean addGMLId )
                            throws IOException, DeeJUMPException, XMLParsingException {
        Element schema = wfs.request( "REQUEST=DescribeFeatureType&VERSION=1.1.0" + typeName( featureType ) );
        // Throws XMLParsingException when the schema lacks the element. The complexType is then
        // found by the local part of the element's type.
        String type = XMLTools.getRequiredNodeAsString( schema, "xs:element[@name='" + featureType.getLocalName()
                                                                + "']/@type", NS );
        List<Element> properties = XMLTools.getElements( schema, "xs:complexType[@name='"
                                                                 + type.substring( type.indexOf( ':' ) + 1 )
                                                                 + "']//xs:sequence/xs:element", NS );
        FeatureSchema fs = new FeatureSchema();
        for ( Element property : properties ) {
            fs.addAttribute( property.getAttribute( "name" ), type( property.getAttribute( "type" ) ) );
        }
        if ( addGMLId ) {
            fs.addAttribute( "GML_ID", AttributeType.STRING );
        }
        com.vividsolutions.jump.feature.FeatureCollection result;
        result = new com.vividsolutions.jump.feature.FeatureCollection( fs );
        for ( int i = 0; i < fc.size(); ++i ) {
            Feature feature = fc.getFeature( i );
            BasicFeature f = new BasicFeature( fs );
            // Only the schema properties are copied in this loop; GML_ID sits after them at index
            // properties.size().
            for ( int j = 0; j < properties.size(); ++j ) {
                Object value = feature.getProperty( fs.getAttributeName( j ) );
                AttributeType t = fs.getAttributeType( j );
                // Only geometries get a substitute, and other missing values stay null.
                if ( t == AttributeType.GEOMETRY && value == null ) {
                    value = defaultGeometry;
                } else if ( t == AttributeType.INTEGER && value != null ) {
                    // Text may carry whitespace around the number, and text that is not a number
                    // throws NumberFormatException.
                    value = Integer.valueOf( value.toString().trim() );
                } else if ( t == AttributeType.DOUBLE && value != null ) {
                    value = Double.valueOf( value.toString().trim() );
                }
                f.setAttribute( j, value );
            }
            if ( addGMLId ) {
                f.setAttribute( properties.size(), feature.getId() );
            }
            result.add( f );
        }
        return result;
    }
}
