// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here; in JUMP, an interface.
 */
public class FeatureCollection {

    private final FeatureSchema schema;

    private final List<Feature> features = new ArrayList<Feature>();

    public FeatureCollection( FeatureSchema schema ) {
        this.schema = schema;
    }

    public FeatureSchema getFeatureSchema() {
        return schema;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void add( Feature feature ) {
        features.add( feature );
    }
}
