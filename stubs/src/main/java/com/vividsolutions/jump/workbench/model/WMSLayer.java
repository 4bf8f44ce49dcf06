// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.wms.WMService;

/** A layer of named layers from a WMS; the stand-in keeps the request parameters but draws no map. */
public class WMSLayer extends Layerable {

    private final WMService service;

    private final String srs;

    private final List<String> layerNames;

    private final String format;

    public WMSLayer( String title, LayerManager layerManager, WMService service, String srs, List<String> layerNames,
                     String format ) {
        super( title, layerManager );
        this.service = service;
        this.srs = srs;
        this.layerNames = new ArrayList<String>( layerNames );
        this.format = format;
    }

    public List<String> getLayerNames() {
        return layerNames;
    }
}
