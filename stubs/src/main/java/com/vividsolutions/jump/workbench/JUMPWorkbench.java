// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.deegree.datatypes.QualifiedName;
import org.deegree.io.dbaseapi.DBaseField;
import org.deegree.io.shpapi.shape_new.ShapeFile;
import org.deegree.io.shpapi.shape_new.ShapeFileReader;
import org.deegree.ogcbase.CommonNamespaces;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jump.feature.AttributeType;
import com.vividsolutions.jump.feature.BasicFeature;
import com.vividsolutions.jump.feature.FeatureCollection;
import com.vividsolutions.jump.feature.FeatureSchema;
import com.vividsolutions.jump.io.datasource.DataSource;
import com.vividsolutions.jump.io.datasource.DataSourceQuery;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.LayerManager;
import com.vividsolutions.jump.workbench.model.StandardCategoryNames;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.WorkbenchFrame;

/**
 * The main class: opens the workbench window, then takes each argument in turn: a name ending in .shp is
 * loaded as a layer of the Working category, wfs:&lt;server url&gt;#&lt;prefix:featuretype&gt; loads a WFS
 * feature type as a layer (as the plug-in's ServiceUtils.addWFSLayerGUI does it; the prefix is one of
 * CommonNamespaces'), anything else is a plug-in class whose initialize( PlugInContext ) is called. An argument
 * that fails is reported on stderr and skipped.
 */
public class JUMPWorkbench {

    public static void main( final String[] args )
                            throws Exception {
        SwingUtilities.invokeAndWait( new Runnable() {
            public void run() {
                start( args );
            }
        } );
    }

    /**
     * Opens the window with the plug-ins and shapefiles of args (call it on the event dispatch thread).
     * 
     * @param args
     * @return the context the plug-ins got
     */
    public static PlugInContext start( String[] args ) {
        LayerManager layerManager = new LayerManager();
        WorkbenchFrame frame = new WorkbenchFrame( layerManager );
        PlugInContext context = new PlugInContext( frame, new WorkbenchContext( frame.getLayerNamePanel() ),
                                                   layerManager );
        for ( String arg : args ) {
            try {
                if ( arg.toLowerCase().endsWith( ".shp" ) ) {
                    loadShapefile( layerManager, arg );
                } else if ( arg.startsWith( "wfs:" ) ) {
                    loadWFSLayer( context, arg.substring( 4 ) );
                } else {
                    Class<?> plugIn = Class.forName( arg );
                    Object instance = plugIn.getConstructor().newInstance();
                    plugIn.getMethod( "initialize", PlugInContext.class ).invoke( instance, context );
                }
            } catch ( InvocationTargetException e ) {
                System.err.println( "Could not load " + arg + ": " + e.getCause() );
                e.getCause().printStackTrace();
            } catch ( Exception e ) {
                System.err.println( "Could not load " + arg + ": " + e );
            }
        }
        frame.setVisible( true );
        return context;
    }

    private static void loadShapefile( LayerManager layerManager, String path )
                            throws Exception {
        ShapeFile shapeFile = new ShapeFileReader( path ).read();
        List<DBaseField> fields = shapeFile.getFields();
        FeatureSchema schema = new FeatureSchema();
        schema.addAttribute( "GEOMETRY", AttributeType.GEOMETRY );
        for ( DBaseField field : fields ) {
            schema.addAttribute( field.name, type( field ) );
        }
        FeatureCollection features = new FeatureCollection( schema );
        List<Geometry> geometries = shapeFile.getGeometries();
        List<Object[]> records = shapeFile.getRecords();
        for ( int i = 0; i < geometries.size(); ++i ) {
            BasicFeature feature = new BasicFeature( schema );
            feature.setAttribute( 0, geometries.get( i ) );
            Object[] record = i < records.size() ? records.get( i ) : new Object[fields.size()];
            for ( int j = 0; j < fields.size(); ++j ) {
                feature.setAttribute( j + 1, value( schema.getAttributeType( j + 1 ), record[j] ) );
            }
            features.add( feature );
        }
        String name = new File( path ).getName();
        Layer layer = new Layer( name.substring( 0, name.length() - 4 ), layerManager.generateLayerFillColor(),
                                 features, layerManager );
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put( "File", path );
        layer.setDataSourceQuery( new DataSourceQuery( new DataSource( properties ) ) );
        layerManager.addLayer( StandardCategoryNames.WORKING, layer );
    }

    /** Calls the plug-in by name: the stand-in cannot depend on it. */
    private static void loadWFSLayer( PlugInContext context, String arg )
                            throws Exception {
        int i = arg.lastIndexOf( '#' );
        QualifiedName type = new QualifiedName( arg.substring( i + 1 ) );
        URI namespace = URI.create( CommonNamespaces.getNamespaceContext().getNamespaceURI( type.getPrefix() ) );
        Class<?> utils = Class.forName( "de.mellezo.deejump.util.ServiceUtils" );
        Method add = utils.getMethod( "addWFSLayerGUI", PlugInContext.class, String.class, URI.class, String.class,
                                      String.class );
        add.invoke( null, context, type.getLocalName(), namespace, arg.substring( 0, i ), null );
    }

    private static AttributeType type( DBaseField field ) {
        switch ( field.type ) {
        case 'N':
        case 'F':
            // integral numbers that fit an int are INTEGER, all other numbers DOUBLE
            return field.decimals == 0 && field.length < 10 ? AttributeType.INTEGER : AttributeType.DOUBLE;
        case 'D':
            return AttributeType.DATE;
        default:
            return AttributeType.STRING;
        }
    }

    private static Object value( AttributeType type, Object value ) {
        if ( value == null ) {
            return null;
        } else if ( type == AttributeType.INTEGER ) {
            return ( (Number) value ).intValue();
        } else if ( type == AttributeType.DOUBLE ) {
            return ( (Number) value ).doubleValue();
        } else if ( type == AttributeType.STRING ) {
            return value.toString();
        }
        return value;
    }
}
