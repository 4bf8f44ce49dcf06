// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.framework.xml;

public class XMLParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLParsingException( String message ) {
        super( message );
    }

    public XMLParsingException( String message, Throwable cause ) {
        super( message, cause );
    }
}
