// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps categories, starting with Working, and cycles fill colors; unlike the workbench's
 * LayerManager, listeners receive only the layerable, with no event type.
 */
public class LayerManager {

    private static final Color[] FILL_COLORS = { new Color( 230, 180, 100 ), new Color( 140, 190, 230 ),
                                                new Color( 160, 210, 130 ), new Color( 220, 140, 170 ),
                                                new Color( 190, 160, 220 ), new Color( 230, 220, 120 ) };

    private final List<Category> categories = new ArrayList<Category>();

    private final List<LayerListener> listeners = new CopyOnWriteArrayList<LayerListener>();

    private int nextColor;

    public LayerManager() {
        categories.add( new Category( StandardCategoryNames.WORKING ) );
    }

    public synchronized List<Category> getCategories() {
        return new ArrayList<Category>( categories );
    }

    /** The category holding the layerable; null if it was never added. */
    public synchronized Category getCategory( Layerable layerable ) {
        for ( Category category : categories ) {
            if ( category.layerables.contains( layerable ) ) {
                return category;
            }
        }
        return null;
    }

    public void addLayer( String categoryName, Layer layer ) {
        addLayerable( categoryName, layer );
    }

    /** Adds the layerable to the named category, creating the category if there is none of that name. */
    public void addLayerable( String categoryName, Layerable layerable ) {
        synchronized ( this ) {
            Category category = null;
            for ( Category c : categories ) {
                if ( c.getName().equals( categoryName ) ) {
                    category = c;
                }
            }
            if ( category == null ) {
                category = new Category( categoryName );
                categories.add( category );
            }
            category.layerables.add( layerable );
        }
        fireLayerChanged( layerable );
    }

    public synchronized Color generateLayerFillColor() {
        return FILL_COLORS[nextColor++ % FILL_COLORS.length];
    }

    public void addLayerListener( LayerListener listener ) {
        listeners.add( listener );
    }

    void fireLayerChanged( Layerable layerable ) {
        for ( LayerListener listener : listeners ) {
            listener.layerChanged( layerable );
        }
    }
}
