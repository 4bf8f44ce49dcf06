// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.wms.WMService;

/** A layer of named layers from a WMS; the stand-in keeps the layer names but draws no map. */
public class WMSLayer extends Layerable {

    private final List<String> layerNames;

    /**
     * Drops service, srs and format, unlike the host's.
     */
    public WMSLayer( String title, LayerManager layerManager, WMService service, String srs, List<String> layerNames,
                     String format ) {
        super( title, layerManager );
        this.layerNames = new ArrayList<String>( layerNames );
    }

    public List<String> getLayerNames() {
        return layerNames;
    }
}
