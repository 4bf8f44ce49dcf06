// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.util;

import java.util.HashMap;
import java.util.Map;

public class Blackboard {

    protected final Map<String, Object> properties = new HashMap<String, Object>();

    public synchronized Object get( String key ) {
        return properties.get( key );
    }

    public synchronized void put( String key, Object value ) {
        properties.put( key, value );
    }
}
