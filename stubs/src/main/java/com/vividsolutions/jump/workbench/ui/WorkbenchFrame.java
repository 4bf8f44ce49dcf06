// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.ui;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import com.vividsolutions.jump.workbench.model.LayerManager;

/** The main window: a menu bar and the layer list, no map. */
public class WorkbenchFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final LayerNamePanel layerNamePanel;

    public WorkbenchFrame( LayerManager layerManager ) {
        super( "Workbench" );
        layerNamePanel = new LayerNamePanel( layerManager );
        setJMenuBar( new JMenuBar() );
        add( layerNamePanel );
        setDefaultCloseOperation( EXIT_ON_CLOSE );
        setSize( 480, 400 );
    }

    public LayerNamePanel getLayerNamePanel() {
        return layerNamePanel;
    }
}
