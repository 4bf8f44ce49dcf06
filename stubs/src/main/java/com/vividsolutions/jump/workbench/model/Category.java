// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

import java.util.ArrayList;
import java.util.List;

public class Category {

    private final String name;

    final List<Layerable> layerables = new ArrayList<Layerable>();

    Category( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Layerable> getLayerables() {
        return new ArrayList<Layerable>( layerables );
    }
}
