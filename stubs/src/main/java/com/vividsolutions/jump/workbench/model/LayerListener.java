// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

/** Told when a layerable was added to the layer manager or was shown or hidden. */
public interface LayerListener {

    void layerChanged( Layerable layerable );
}
