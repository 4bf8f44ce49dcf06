// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.feature;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Values sit in an array sized by the schema; unlike the workbench's class, no IDs or cloning.
 */
public class BasicFeature implements Feature {

    private final FeatureSchema schema;

    private final Object[] attributes;

    public BasicFeature( FeatureSchema schema ) {
        this.schema = schema;
        attributes = new Object[schema.getAttributeCount()];
    }

    public FeatureSchema getSchema() {
        return schema;
    }

    public Geometry getGeometry() {
        int index = schema.getGeometryIndex();
        return index < 0 ? null : (Geometry) attributes[index];
    }

    public Object getAttribute( String name ) {
        int index = schema.getAttributeIndex( name );
        if ( index < 0 ) {
            throw new IllegalArgumentException( "no attribute " + name );
        }
        return attributes[index];
    }

    public void setAttribute( int index, Object value ) {
        attributes[index] = value;
    }
}
