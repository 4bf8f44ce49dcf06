package de.mellezo.deejump.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jump.workbench.model.LayerManager;
import com.vividsolutions.jump.workbench.model.StandardCategoryNames;
import com.vividsolutions.jump.workbench.model.WMSLayer;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.wms.WMService;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.plugin.wfs.WFSLayer;
import de.mellezo.deejump.plugin.wfs.WFSLayerListener;
import de.mellezo.deejump.plugin.wfs.WFServiceWrapper_1_1_0;
import de.mellezo.deejump.ui.DeeJUMPException;
import de.mellezo.deejump.util.data.JUMPFeatureFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.deegree.datatypes.QualifiedName;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.model.feature.FeatureCollection;
import org.deegree.ogcwebservices.wfs.operation.GetFeature;

/**
 * Static helpers that fetch WFS or WMS data and add it as a layer to the workbench's layer
 * manager.
 */
public class ServiceUtils {

    private final static ILogger LOG = LoggerFactory.getLogger( ServiceUtils.class );

    /**
     * Adds a WFS layer to the Workbench.
     * 
     * @param context
     * @param name
     *            the name of the feature type to be loaded
     * @param namespace
     *            the namespace of the feature type to be loaded
     * @param serviceAddress
     *            address of the WFS
     * @param srs
     *            target srs
     * @return false, if the adding failed, true otherwise
     */
    public static boolean addWFSLayerGUI( PlugInContext context, String name, URI namespace,
                                          String serviceAddress, String srs ) {

        // create the GetFeature request (WFS 1.1.0)
        QualifiedName ftqn = new QualifiedName( "bel", name, namespace );
        GetFeature req = JUMPFeatureFactory.createFeatureRequest( "1.1.0", ftqn, null );

        // Uses the first selected category, and GML ids are added.
        return addWFSLayerGUI( context, name, namespace, serviceAddress, srs, req );

    }

    /**
     * Builds a WFS 1.1.0 GetFeature request for the type, as the five-argument variant does, but
     * lets the caller choose whether GML ids are added.
     */
    public static boolean addWFSLayerGUI( PlugInContext context, String name, URI namespace,
                                          String serviceAddress, String srs, boolean addGMLId ) {

        QualifiedName ftqn = new QualifiedName( "bel", name, namespace );
        GetFeature req = JUMPFeatureFactory.createFeatureRequest( "1.1.0", ftqn, null );
        Collection<?> selectedCategories = context.getLayerNamePanel().getSelectedCategories();
        // Only the first selected category is used; with none selected the layer goes to the
        // Working category.
        String category = (String) ( selectedCategories.isEmpty() ? StandardCategoryNames.WORKING
                                                                                                : selectedCategories.iterator().next() );
        return addWFSLayerGUI( context, name, namespace, serviceAddress, srs, req, category, addGMLId );

    }

    /**
     * Adds a WFS layer to the Workbench.
     * 
     * @param context
     * @param name
     *            the name of the feature type to be loaded
     * @param namespace
     *            the namespace of the feature type to be loaded
     * @param serviceAddress
     *            address of the WFS
     * @param srs
     *            target srs
     * @param req
     *            the GetFeature request
     * @return false, if the adding failed, true otherwise
     */
    public static boolean addWFSLayerGUI( PlugInContext context, String name, URI namespace,
                                          String serviceAddress, String srs, GetFeature req ) {

        Collection<?> selectedCategories = context.getLayerNamePanel().getSelectedCategories();
        String category = (String) ( selectedCategories.isEmpty() ? StandardCategoryNames.WORKING
                                                                                                : selectedCategories.iterator().next() );
        return addWFSLayerGUI( context, name, namespace, serviceAddress, srs, req, category );

    }

    /**
     * Adds a WFS layer to the Workbench.
     * 
     * @param context
     * @param name
     *            the name of the feature type to be loaded
     * @param namespace
     *            the namespace of the feature type to be loaded
     * @param serviceAddress
     *            address of the WFS
     * @param srs
     *            target srs
     * @param req
     *            the GetFeature request
     * @param category
     *            the category to add the layer to
     * @return false, if the adding failed, true otherwise
     */
    public static boolean addWFSLayerGUI( PlugInContext context, String name, URI namespace,
                                          String serviceAddress, String srs, GetFeature req, String category ) {

        return addWFSLayerGUI( context, name, namespace, serviceAddress, srs, req, category, true );
    }

    /**
     * Adds a WFS layer to the Workbench.
     * 
     * @param context
     * @param name
     *            the name of the feature type to be loaded
     * @param namespace
     *            the namespace of the feature type to be loaded
     * @param serviceAddress
     *            address of the WFS
     * @param srs
     *            target srs
     * @param req
     *            the GetFeature request
     * @param category
     *            the category to add the layer to
     * @param addGMLId
     *            whether the GML id is added to the features
     * @return false, if the adding failed, true otherwise
     */
    public static boolean addWFSLayerGUI( PlugInContext context, String name, URI namespace,

    String serviceAddress, String srs, GetFeature req, String category, boolean addGMLId ) {

        // The limit of 100000 features is set through a static call on the factory, not on this
        // request.
        JUMPFeatureFactory.setMaxFeatures( 100000 );

        // Must name the same feature type that req asks for, because it tags both the converted
        // features and the new layer.
        QualifiedName ftqn = new QualifiedName( "bel", name, namespace );
        LayerManager mgr = context.getLayerManager();

        try {
            WFServiceWrapper_1_1_0 wfs = new WFServiceWrapper_1_1_0( null, serviceAddress );
            // The download and conversion run before the layer manager is touched, so a failure in
            // either adds no layer.
            FeatureCollection dfc = JUMPFeatureFactory.createDeegreeFCfromWFS( wfs, req );

            Point point = new GeometryFactory().createPoint( new Coordinate( 0, 0 ) );

            com.vividsolutions.jump.feature.FeatureCollection dataset;
            dataset = JUMPFeatureFactory.createFromDeegreeFC( dfc, point, wfs, ftqn, addGMLId );

            WFSLayer wfslayer;
            // Choosing the fill colour, adding the layer and registering its listener happen as
            // one unit for any other code that also synchronizes on the manager.
            synchronized ( mgr ) {
                wfslayer = new WFSLayer( name, mgr.generateLayerFillColor(), dataset, mgr, ftqn, new QualifiedName(
                                                                                                                    "bel",
                                                                                                                    "geometry",
                                                                                                                    namespace ),
                                         srs, wfs );

                // The same listener is attached to the layer and registered with the manager.
                WFSLayerListener listener = new WFSLayerListener( name );
                wfslayer.setLayerListener( listener );
                mgr.addLayer( category, wfslayer );
                mgr.addLayerListener( listener );
            }

            wfslayer.setEditable( true );
            wfslayer.setServerURL( serviceAddress );

            return true;

        } catch ( DeeJUMPException e ) {
            // Checked failures are shown to the user and turned into a false result, so callers
            // never see these exceptions.
            JOptionPane.showMessageDialog( null, I18N.get( "General.anerroroccurred", e.getLocalizedMessage() ),
                                           I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
            return false;
        } catch ( IOException e ) {
            JOptionPane.showMessageDialog( null, I18N.get( "General.anioerroroccurred", e.getLocalizedMessage() ),
                                           I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
            return false;
        } catch ( XMLParsingException e ) {
            // Parse errors go to the generic error handler along with this class's logger.
            GuiUtils.unknownError( LOG, e, null );
            return false;
        }
    }

    /**
     * Adds one named WMS layer, requested as PNG over WMS 1.1.1. Failures in contacting the
     * service are thrown to the caller before any layer is added.
     */
    public static void addWMSLayer( PlugInContext context, String address, String name, String title, String srs,
                                    String category )
                            throws IOException {
        LinkedList<String> ls = new LinkedList<String>();
        ls.add( name );

        // The address must come without a query part, because "?" is appended to it here.
        WMService service = new WMService( address + "?", "1.1.1" );
        service.initialize();

        // The title becomes the displayed layer name, and name is the only layer requested from
        // the service.
        WMSLayer wmslayer = new WMSLayer( title, context.getLayerManager(), service, srs, ls, "image/png" );
        context.getLayerManager().addLayerable( category, wmslayer );
    }
}
