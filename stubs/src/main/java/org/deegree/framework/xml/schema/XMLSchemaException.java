// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.framework.xml.schema;

public class XMLSchemaException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLSchemaException( String message ) {
        super( message );
    }
}
