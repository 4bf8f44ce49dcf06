// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.feature;

import com.vividsolutions.jts.geom.Geometry;

public interface Feature {

    FeatureSchema getSchema();

    Geometry getGeometry();

    Object getAttribute( String name );

    void setAttribute( int index, Object value );
}
