package de.mellezo.deejump.plugin.wfs;

import com.vividsolutions.jump.feature.FeatureCollection;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.LayerManager;

import java.awt.Color;

import org.deegree.datatypes.QualifiedName;

/**
 * A layer holding the features of one WFS feature type.
 */
public class WFSLayer extends Layer {

    /**
     * featureType and crs are fixed at construction.
     */
    private final QualifiedName featureType;

    private final String crs;

    private String serverURL;

    /**
     * @param name
     * @param fillColor
     * @param features
     * @param manager
     * @param featureType
     *            the qualified name of the feature type
     * @param geoProperty
     *            the name of its geometry property
     * @param crs
     *            the layer's SRS
     * @param service
     *            the WFS the features came from
     */
    public WFSLayer( String name, Color fillColor, FeatureCollection features, LayerManager manager,
                     QualifiedName featureType, QualifiedName geoProperty, String crs,
                     WFServiceWrapper_1_1_0 service ) {
        super( name, fillColor, features, manager );
        this.featureType = featureType;
        this.crs = crs;
    }

    /** @return the qualified name of the feature type */
    public QualifiedName getQualifiedName() {
        return featureType;
    }

    /** @return the layer's SRS */
    public String getCrs() {
        return crs;
    }

    /** @param listener the listener registered for this layer */
    public void setLayerListener( WFSLayerListener listener ) {
        // nothing reads it
    }

    /** @return the address of the WFS */
    public String getServerURL() {
        // null until setServerURL is called.
        return serverURL;
    }

    /** @param serverURL the address of the WFS */
    public void setServerURL( String serverURL ) {
        this.serverURL = serverURL;
    }
}
