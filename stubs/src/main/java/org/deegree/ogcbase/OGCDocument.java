// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.ogcbase;

import java.util.List;

import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.model.spatialschema.Point;
import org.deegree.model.spatialschema.Position;
import org.deegree.ogcwebservices.LonLatEnvelope;
import org.deegree.ogcwebservices.OGCWebServiceException;
import org.w3c.dom.Element;

public class OGCDocument {

    /**
     * @param elem
     *            a wcs:lonLatEnvelope with two gml:pos (min, then max), each "x y" or "x,y"
     */
    public static LonLatEnvelope parseLonLatEnvelope( Element elem )
                            throws XMLParsingException, OGCWebServiceException {
        if ( elem == null ) {
            throw new OGCWebServiceException( "The lonLatEnvelope is missing." );
        }
        List<Element> pos = XMLTools.getElements( elem, "gml:pos", CommonNamespaces.getNamespaceContext() );
        if ( pos.size() != 2 ) {
            throw new OGCWebServiceException( "A lonLatEnvelope needs two gml:pos, not " + pos.size() + "." );
        }
        return new LonLatEnvelope( parsePoint( pos.get( 0 ) ), parsePoint( pos.get( 1 ) ) );
    }

    private static Point parsePoint( Element pos )
                            throws OGCWebServiceException {
        String[] cs = pos.getTextContent().trim().split( "[\\s,]+" );
        try {
            return new Point( new Position( Double.parseDouble( cs[0] ), Double.parseDouble( cs[1] ) ) );
        } catch ( RuntimeException e ) {
            throw new OGCWebServiceException( "Invalid gml:pos: '" + pos.getTextContent() + "'" );
        }
    }
}
