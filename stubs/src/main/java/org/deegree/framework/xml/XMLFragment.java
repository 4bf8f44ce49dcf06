// Stand-in for the deegree library's class (not served by any registry), written for this project.
// An XML document held as a namespace-aware DOM.
package org.deegree.framework.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.deegree.datatypes.QualifiedName;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLFragment {

    private final Document doc;

    public XMLFragment( File file )
                            throws IOException, SAXException {
        this( file.toURI().toURL() );
    }

    public XMLFragment( URL url )
                            throws IOException, SAXException {
        try ( InputStream in = url.openStream() ) {
            doc = newBuilder().parse( in, url.toExternalForm() );
        }
    }

    /**
     * Creates a document that holds only the (empty) root element.
     */
    public XMLFragment( QualifiedName root ) {
        try {
            doc = newBuilder().newDocument();
        } catch ( SAXException e ) {
            throw new IllegalStateException( e );
        }
        String ns = root.getNamespace() == null ? null : root.getNamespace().toString();
        doc.appendChild( doc.createElementNS( ns, root.getPrefixedName() ) );
    }

    private static DocumentBuilder newBuilder()
                            throws SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );
        try {
            // a DOCTYPE's external DTD is not fetched
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            return factory.newDocumentBuilder();
        } catch ( ParserConfigurationException e ) {
            throw new SAXException( e );
        }
    }

    public Element getRootElement() {
        return doc.getDocumentElement();
    }

    public void prettyPrint( OutputStream out )
                            throws TransformerException {
        write( new StreamResult( out ), "UTF-8" );
    }

    /**
     * The declared encoding is the writer's, if it tells it, else UTF-8. The writer is flushed, not closed.
     */
    public void prettyPrint( Writer out )
                            throws TransformerException {
        String encoding = out instanceof OutputStreamWriter ? ( (OutputStreamWriter) out ).getEncoding() : null;
        encoding = encoding == null ? "UTF-8" : Charset.forName( encoding ).name();
        write( new StreamResult( out ), encoding );
        try {
            out.flush();
        } catch ( IOException e ) {
            throw new TransformerException( e );
        }
    }

    private void write( StreamResult result, String encoding )
                            throws TransformerException {
        Document copy = (Document) doc.cloneNode( true );
        tidy( copy.getDocumentElement(), copy.getDocumentElement() );
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty( OutputKeys.INDENT, "yes" );
        t.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
        t.setOutputProperty( OutputKeys.ENCODING, encoding );
        DocumentType type = doc.getDoctype();
        if ( type != null && type.getSystemId() != null ) {
            t.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, type.getSystemId() );
            if ( type.getPublicId() != null ) {
                t.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, type.getPublicId() );
            }
        }
        t.transform( new DOMSource( copy ), result );
        if ( result.getOutputStream() != null ) {
            try {
                result.getOutputStream().flush();
            } catch ( IOException e ) {
                throw new TransformerException( e );
            }
        }
    }

    /**
     * Drops the whitespace between elements outside mixed content (the printer indents anew) and turns attributes
     * set without a namespace but with a known prefix (setAttribute( "xlink:href", ... )) into namespaced ones,
     * declaring the prefix on the root element when nothing declares it yet.
     */
    private static void tidy( Element e, Element root ) {
        boolean hasElements = false;
        boolean hasText = false;
        for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() ) {
            hasElements |= n instanceof Element;
            hasText |= n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty();
        }
        Node n = e.getFirstChild();
        while ( n != null ) {
            Node next = n.getNextSibling();
            if ( n instanceof Element ) {
                tidy( (Element) n, root );
            } else if ( hasElements && !hasText && n.getNodeType() == Node.TEXT_NODE ) {
                e.removeChild( n );
            }
            n = next;
        }
        NamedNodeMap atts = e.getAttributes();
        List<Attr> plain = new ArrayList<Attr>();
        for ( int i = 0; i < atts.getLength(); ++i ) {
            Attr a = (Attr) atts.item( i );
            if ( a.getLocalName() == null && a.getName().indexOf( ':' ) > 0 && !a.getName().startsWith( "xmlns:" ) ) {
                plain.add( a );
            }
        }
        for ( Attr a : plain ) {
            String prefix = a.getName().substring( 0, a.getName().indexOf( ':' ) );
            String ns = e.lookupNamespaceURI( prefix );
            if ( ns == null ) {
                ns = CommonNamespaces.getNamespaceContext().getNamespaceURI( prefix );
                if ( ns.isEmpty() ) {
                    continue;
                }
                root.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns );
            }
            e.removeAttributeNode( a );
            e.setAttributeNS( ns, a.getName(), a.getValue() );
        }
    }
}
