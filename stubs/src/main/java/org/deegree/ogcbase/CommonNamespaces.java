// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.ogcbase;

import org.deegree.framework.xml.NamespaceContext;

public class CommonNamespaces {

    private static final NamespaceContext CONTEXT = new NamespaceContext();

    static {
        String[] ns = { "deegreewms", "http://www.deegree.org/wms",
                        "deegreewfs", "http://www.deegree.org/wfs",
                        "deegreewcs", "http://www.deegree.org/wcs",
                        "wcs", "http://www.opengis.net/wcs",
                        "wfs", "http://www.opengis.net/wfs",
                        "wms", "http://www.opengis.net/wms",
                        "gml", "http://www.opengis.net/gml",
                        "xlink", "http://www.w3.org/1999/xlink",
                        "xs", "http://www.w3.org/2001/XMLSchema",
                        "xsd", "http://www.w3.org/2001/XMLSchema",
                        "ogc", "http://www.opengis.net/ogc",
                        "ows", "http://www.opengis.net/ows",
                        "sld", "http://www.opengis.net/sld",
                        "xsi", "http://www.w3.org/2001/XMLSchema-instance",
                        "app", "http://www.deegree.org/app" };
        for ( int i = 0; i < ns.length; i += 2 ) {
            CONTEXT.addNamespace( ns[i], ns[i + 1] );
        }
    }

    /**
     * @return the one context that knows every prefix the project uses (shared, do not change it)
     */
    public static NamespaceContext getNamespaceContext() {
        return CONTEXT;
    }
}
