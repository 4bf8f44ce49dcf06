// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.ogcwebservices.wfs.operation;

import org.deegree.datatypes.QualifiedName;

/** A WFS GetFeature request for the features of one feature type. */
public class GetFeature {

    private final String version;

    private final QualifiedName typeName;

    private final int maxFeatures;

    /**
     * @param version
     * @param typeName
     * @param maxFeatures
     *            -1 if the request sets no limit of its own
     */
    public GetFeature( String version, QualifiedName typeName, int maxFeatures ) {
        this.version = version;
        this.typeName = typeName;
        this.maxFeatures = maxFeatures;
    }

    public String getVersion() {
        return version;
    }

    public QualifiedName getTypeName() {
        return typeName;
    }

    /** The request's own limit; -1 if it has none. */
    public int getMaxFeatures() {
        return maxFeatures;
    }
}
