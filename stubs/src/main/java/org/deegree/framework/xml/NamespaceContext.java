// Stand-in for the deegree library's class (not served by any registry), written for this project.
// Maps prefixes to namespace URIs for the XPath expressions of XMLTools.
package org.deegree.framework.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

public class NamespaceContext implements javax.xml.namespace.NamespaceContext {

    private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

    public void addNamespace( String prefix, String namespace ) {
        namespaces.put( prefix, namespace );
    }

    public String getNamespaceURI( String prefix ) {
        if ( prefix == null ) {
            throw new IllegalArgumentException( "prefix is null" );
        }
        if ( prefix.equals( XMLConstants.XML_NS_PREFIX ) ) {
            return XMLConstants.XML_NS_URI;
        }
        if ( prefix.equals( XMLConstants.XMLNS_ATTRIBUTE ) ) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        String ns = namespaces.get( prefix );
        return ns == null ? XMLConstants.NULL_NS_URI : ns;
    }

    public String getPrefix( String namespace ) {
        Iterator<String> it = getPrefixes( namespace );
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<String> getPrefixes( String namespace ) {
        List<String> prefixes = new ArrayList<String>();
        for ( Map.Entry<String, String> e : namespaces.entrySet() ) {
            if ( e.getValue().equals( namespace ) ) {
                prefixes.add( e.getKey() );
            }
        }
        return prefixes.iterator();
    }
}
