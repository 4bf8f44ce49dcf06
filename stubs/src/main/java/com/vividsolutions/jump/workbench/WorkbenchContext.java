// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench;

import com.vividsolutions.jump.workbench.ui.LayerNamePanel;

public class WorkbenchContext {

    private final LayerNamePanel layerNamePanel;

    public WorkbenchContext( LayerNamePanel layerNamePanel ) {
        this.layerNamePanel = layerNamePanel;
    }

    public LayerNamePanel getLayerNamePanel() {
        return layerNamePanel;
    }
}
