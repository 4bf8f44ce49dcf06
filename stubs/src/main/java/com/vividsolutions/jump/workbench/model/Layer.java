// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

import java.awt.Color;

import com.vividsolutions.jump.feature.FeatureCollection;
import com.vividsolutions.jump.io.datasource.DataSourceQuery;
import com.vividsolutions.jump.workbench.ui.renderer.style.BasicStyle;

public class Layer extends Layerable {

    private final FeatureCollection features;

    private final BasicStyle basicStyle;

    private DataSourceQuery dataSourceQuery;

    public Layer( String name, Color fillColor, FeatureCollection features, LayerManager layerManager ) {
        super( name, layerManager );
        this.features = features;
        basicStyle = new BasicStyle( fillColor );
    }

    public FeatureCollection getFeatureCollectionWrapper() {
        return features;
    }

    public BasicStyle getBasicStyle() {
        return basicStyle;
    }

    public DataSourceQuery getDataSourceQuery() {
        return dataSourceQuery;
    }

    public void setDataSourceQuery( DataSourceQuery dataSourceQuery ) {
        this.dataSourceQuery = dataSourceQuery;
    }

    public void setEditable( boolean editable ) {
        // the stand-in has no editing
    }
}
