package de.mellezo.deejump.plugin.wfs;

import com.vividsolutions.jump.workbench.model.LayerListener;
import com.vividsolutions.jump.workbench.model.Layerable;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

/**
 * Listens to the layer manager for the changes of one WFS layer and logs them.
 */
public class WFSLayerListener implements LayerListener {

    private static final ILogger LOG = LoggerFactory.getLogger( WFSLayerListener.class );

    private final String name;

    /**
     * @param name
     *            the name of the WFS layer
     */
    public WFSLayerListener( String name ) {
        this.name = name;
    }

    public void layerChanged( Layerable layerable ) {
        // The layer is matched by name. Any layer of that name is logged, and a renamed layer is
        // no longer matched.
        if ( layerable.getName().equals( name ) ) {
            LOG.logDebug( "WFS layer changed: ", name );
        }
    }
}
