// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.plugin;

import com.vividsolutions.jump.workbench.WorkbenchContext;
import com.vividsolutions.jump.workbench.model.LayerManager;
import com.vividsolutions.jump.workbench.ui.LayerNamePanel;
import com.vividsolutions.jump.workbench.ui.WorkbenchFrame;
import com.vividsolutions.jump.workbench.ui.plugin.FeatureInstaller;

/** What a plug-in's initialize( PlugInContext ) and its actions get from the workbench. */
public class PlugInContext {

    private final WorkbenchFrame frame;

    private final WorkbenchContext workbenchContext;

    private final LayerManager layerManager;

    private final FeatureInstaller featureInstaller;

    public PlugInContext( WorkbenchFrame frame, WorkbenchContext workbenchContext, LayerManager layerManager ) {
        this.frame = frame;
        this.workbenchContext = workbenchContext;
        this.layerManager = layerManager;
        featureInstaller = new FeatureInstaller( frame );
    }

    public WorkbenchFrame getWorkbenchFrame() {
        return frame;
    }

    public WorkbenchContext getWorkbenchContext() {
        return workbenchContext;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public LayerNamePanel getLayerNamePanel() {
        return workbenchContext.getLayerNamePanel();
    }

    public FeatureInstaller getFeatureInstaller() {
        return featureInstaller;
    }
}
