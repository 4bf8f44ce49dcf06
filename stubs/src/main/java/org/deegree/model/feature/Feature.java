// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.model.feature;

import java.util.HashMap;
import java.util.Map;

/** A feature read from GML: its gml:id and its properties by local name (text, or a JTS geometry). */
public class Feature {

    private final String id;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Feature( String id ) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperty( String name, Object value ) {
        properties.put( name, value );
    }

    /** The property's value; null if the feature has none of that name. */
    public Object getProperty( String name ) {
        return properties.get( name );
    }
}
