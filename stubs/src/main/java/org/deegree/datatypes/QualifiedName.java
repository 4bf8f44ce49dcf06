// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.datatypes;

import java.net.URI;

public class QualifiedName {

    private final String prefix;

    private final String localName;

    private final URI namespace;

    /**
     * @param name
     *            a local name, or "prefix:localName"; no namespace
     */
    public QualifiedName( String name ) {
        int i = name.indexOf( ':' );
        prefix = i < 0 ? null : name.substring( 0, i );
        localName = name.substring( i + 1 );
        namespace = null;
    }

    public QualifiedName( String prefix, String localName, URI namespace ) {
        this.prefix = prefix;
        this.localName = localName;
        this.namespace = namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    public URI getNamespace() {
        return namespace;
    }

    public String getPrefixedName() {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ':' + localName;
    }
}
