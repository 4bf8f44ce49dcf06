// Stand-in for the deegree library's class (not served by any registry), written for this project.
// XPath lookups with javax.xml.xpath. With a null namespace context, unprefixed steps match elements in no
// namespace and prefixed steps match nothing.
package org.deegree.framework.xml;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTools {

    private static NodeList getNodes( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        XPath xp = XPathFactory.newInstance().newXPath();
        if ( nsContext != null ) {
            xp.setNamespaceContext( nsContext );
        }
        try {
            return (NodeList) xp.evaluate( xpath, context, XPathConstants.NODESET );
        } catch ( XPathExpressionException e ) {
            throw new XMLParsingException( "Cannot evaluate XPath '" + xpath + "': " + e.getMessage(), e );
        }
    }

    public static Node getRequiredNode( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        NodeList nodes = getNodes( context, xpath, nsContext );
        if ( nodes.getLength() == 0 ) {
            throw new XMLParsingException( "Required node '" + xpath + "' is missing below '"
                                           + context.getNodeName() + "'." );
        }
        return nodes.item( 0 );
    }

    public static List<Element> getElements( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        NodeList nodes = getNodes( context, xpath, nsContext );
        List<Element> list = new ArrayList<Element>( nodes.getLength() );
        for ( int i = 0; i < nodes.getLength(); ++i ) {
            if ( !( nodes.item( i ) instanceof Element ) ) {
                throw new XMLParsingException( "XPath '" + xpath + "' selects a node that is not an element." );
            }
            list.add( (Element) nodes.item( i ) );
        }
        return list;
    }

    /**
     * @return the first matching element, or null
     */
    public static Element getElement( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        List<Element> list = getElements( context, xpath, nsContext );
        return list.isEmpty() ? null : list.get( 0 );
    }

    public static Element getRequiredElement( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        Element e = getElement( context, xpath, nsContext );
        if ( e == null ) {
            throw new XMLParsingException( "Required element '" + xpath + "' is missing below '"
                                           + context.getNodeName() + "'." );
        }
        return e;
    }

    public static String getRequiredNodeAsString( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        return getRequiredNode( context, xpath, nsContext ).getTextContent();
    }

    /**
     * @return the text of the first matching node, or the default if nothing matches
     */
    public static String getNodeAsString( Node context, String xpath, NamespaceContext nsContext, String defaultValue )
                            throws XMLParsingException {
        NodeList nodes = getNodes( context, xpath, nsContext );
        return nodes.getLength() == 0 ? defaultValue : nodes.item( 0 ).getTextContent();
    }

    /**
     * @return the text of every matching node (attribute value, element text), in document order
     */
    public static String[] getNodesAsStrings( Node context, String xpath, NamespaceContext nsContext )
                            throws XMLParsingException {
        NodeList nodes = getNodes( context, xpath, nsContext );
        String[] values = new String[nodes.getLength()];
        for ( int i = 0; i < values.length; ++i ) {
            values[i] = nodes.item( i ).getTextContent();
        }
        return values;
    }

    /**
     * Replaces the element's content by the text.
     */
    public static void setNodeValue( Element element, String value ) {
        element.setTextContent( value );
    }

    /**
     * @param namespace
     *            null for no namespace; the name may carry a prefix
     * @return the new last child of parent
     */
    public static Element appendElement( Element parent, URI namespace, String name ) {
        Element e = parent.getOwnerDocument().createElementNS( namespace == null ? null : namespace.toString(),
                                                               name );
        parent.appendChild( e );
        return e;
    }

    public static Element appendElement( Element parent, URI namespace, String name, String text ) {
        Element e = appendElement( parent, namespace, name );
        e.setTextContent( text );
        return e;
    }
}
