// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

/** What the layer list holds: feature layers and WMS layers. */
public abstract class Layerable {

    private final String name;

    private final LayerManager layerManager;

    private volatile boolean visible = true;

    protected Layerable( String name, LayerManager layerManager ) {
        this.name = name;
        this.layerManager = layerManager;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible( boolean visible ) {
        this.visible = visible;
        layerManager.fireLayerChanged( this );
    }
}
