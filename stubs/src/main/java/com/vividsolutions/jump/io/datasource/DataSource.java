// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.io.datasource;

import java.util.Map;

public class DataSource {

    private final Map<String, Object> properties;

    public DataSource( Map<String, Object> properties ) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
