// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.feature;

import java.util.ArrayList;
import java.util.List;

/** The features read from a WFS answer. */
public class FeatureCollection {

    private final List<Feature> features = new ArrayList<Feature>();

    public void add( Feature feature ) {
        features.add( feature );
    }

    public int size() {
        return features.size();
    }

    public Feature getFeature( int index ) {
        return features.get( index );
    }
}
