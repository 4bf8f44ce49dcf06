/*
 * Starts a TestServer with an admin user and roads services, then checks that ServiceUtils adds
 * WMS and WFS layers into workbenches made by Dialogs.workbench. Results are read back by category
 * through the layers helper. The tests cover a failed WMS address, a WFS layer loaded from the
 * command line, layers added to a named or a selected category with and without the GML_ID
 * attribute, and failures that add nothing and report a message.
 */
package de.mellezo.deejump.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vividsolutions.jump.feature.Feature;
import com.vividsolutions.jump.workbench.model.Category;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.Layerable;
import com.vividsolutions.jump.workbench.model.WMSLayer;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.plugin.wfs.WFSLayer;
import de.mellezo.deejump.util.data.JUMPFeatureFactory;
import de.mellezo.wcfgs.TestServer;
import de.mellezo.wcfgs.util.ManageUsers;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.deegree.datatypes.QualifiedName;
import org.deegree.ogcwebservices.wfs.operation.GetFeature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads WMS and WFS layers from services that the configuration servlet made.
 */
public class ServiceUtilsTest {

    /**
     * Namespace of the roads feature type; the requests pair it with the prefix "bel".
     */
    static final URI APP = URI.create( "http://www.deegree.org/app" );

    static TestServer server;

    static String url, wfs;

    @BeforeClass
    public static void start()
                            throws Exception {
        server = new TestServer();
        // The admin user is written to the server's users file before the server starts.
        ManageUsers.main( new String[] { server.users.getPath(), "add", "admin", "secret", "true" } );
        server.start();
        url = "http://localhost:" + server.port;
        // Base endpoint of the suWFS service, also the server URL the loaded WFS layer must
        // report.
        wfs = url + "/suWFS/services";
        server.createRoadsServices();
    }

    @AfterClass
    public static void stop()
                            throws Exception {
        server.stop();
    }

    /**
     * Returns the layerables of the first category whose name matches exactly, or null if none
     * does. A missing category therefore fails the calling test with a NullPointerException.
     */
    static List<Layerable> layers( PlugInContext context, String category ) {
        for ( Category c : context.getLayerManager().getCategories() ) {
            if ( c.getName().equals( category ) ) {
                return c.getLayerables();
            }
        }
        return null;
    }

    @Test
    public void addWMSLayer()
                            throws Exception {
        PlugInContext context = Dialogs.workbench();
        ServiceUtils.addWMSLayer( context, url + "/suWMS/services", "roads", "Roads", "EPSG:4326", "Maps" );
        WMSLayer layer = (WMSLayer) layers( context, "Maps" ).get( 0 );
        assertEquals( "Roads", layer.getName() );
        assertEquals( Arrays.asList( "roads" ), layer.getLayerNames() );
        try {
            // A service path that does not exist throws IOException, and the category still holds
            // only the one layer added before.
            ServiceUtils.addWMSLayer( context, url + "/nothere/services", "roads", "Roads", "EPSG:4326", "Maps" );
            fail();
        } catch ( IOException e ) {
            assertEquals( 1, layers( context, "Maps" ).size() );
        }
    }

    @Test
    public void addWFSLayerGUI()
                            throws Exception {
        // the command line calls the five-argument form: nothing selected, so Working, GML ids
        PlugInContext context = Dialogs.workbench( "wfs:" + wfs + "#app:roads" );
        WFSLayer layer = (WFSLayer) layers( context, "Working" ).get( 0 );
        assertEquals( "roads", layer.getQualifiedName().getLocalName() );
        assertEquals( wfs, layer.getServerURL() );
        List<Feature> features = layer.getFeatureCollectionWrapper().getFeatures();
        assertEquals( 3, features.size() );
        Feature f = features.get( 0 );
        // The first feature's geometry, name, lanes and width are checked against the roads data
        // the server serves.
        assertEquals( "LINESTRING (7 50, 7.1 50.1, 7.2 50.05)", f.getGeometry().toText() );
        assertEquals( "Main Street", f.getAttribute( "name" ) );
        assertEquals( 3, f.getAttribute( "lanes" ) );
        assertEquals( 12.5, f.getAttribute( "width" ) );
        assertEquals( "ID_1", f.getAttribute( "GML_ID" ) );
        assertEquals( 5, f.getSchema().getAttributeCount() );
        assertEquals( "Old Lane", features.get( 2 ).getAttribute( "name" ) );
        // width comes back as a Double, 3.0, while lanes was an Integer, 3.
        assertEquals( 3.0, features.get( 2 ).getAttribute( "width" ) );

        // a category given
        GetFeature req = JUMPFeatureFactory.createFeatureRequest( "1.1.0", new QualifiedName( "bel", "roads", APP ),
                                                                  null );
        // The first call names the category "Roads". The second call adds a trailing false
        // argument.
        assertTrue( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "roads", APP, wfs, "EPSG:4326", req,
                                                                      "Roads" ) ) );
        assertTrue( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "roads", APP, wfs, "EPSG:4326", req,
                                                                      "Roads", false ) ) );
        // the first selected category
        Dialogs.onEDT( () -> {
            JTree tree = Dialogs.find( context.getLayerNamePanel(), JTree.class );
            // Walks every tree row and selects the one holding the "Roads" category, so the two
            // calls below, which name no category, put their layers there.
            for ( int i = 0; i < tree.getRowCount(); ++i ) {
                Object o = ( (DefaultMutableTreeNode) tree.getPathForRow( i ).getLastPathComponent() ).getUserObject();
                if ( o instanceof Category && ( (Category) o ).getName().equals( "Roads" ) ) {
                    tree.setSelectionRow( i );
                }
            }
            return null;
        } );
        // One call passes a null SRS and the request; the other passes a null SRS and false.
        assertTrue( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "roads", APP, wfs, null, req ) ) );
        assertTrue( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "roads", APP, wfs, null, false ) ) );
        String ids = "";
        for ( Layerable l : layers( context, "Roads" ) ) {
            ids += ( (Layer) l ).getFeatureCollectionWrapper().getFeatureSchema().getAttributeIndex( "GML_ID" ) + " ";
        }
        // The four Roads layers were added by calls without, with, without and with false. GML_ID
        // is at index 4 in the first and third and missing (-1) in the others, so the false
        // argument drops that attribute.
        assertEquals( "4 -1 4 -1 ", ids );
        // Working still holds only the layer loaded from the command line.
        assertEquals( 1, layers( context, "Working" ).size() );
    }

    @Test
    public void addWFSLayerGUIFails()
                            throws Exception {
        PlugInContext context = Dialogs.workbench();
        Dialogs.messages.clear();
        // Port 1 on localhost gives an I/O error. The unknown feature type rivers is refused by
        // the server with HTTP 400. The messages are checked in that order.
        assertFalse( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "roads", APP,
                                                                       "http://localhost:1/services", null ) ) );
        assertFalse( Dialogs.onEDT( () -> ServiceUtils.addWFSLayerGUI( context, "rivers", APP, wfs, null ) ) );
        assertTrue( Dialogs.messages.toString(), Dialogs.messages.get( 0 ).startsWith( "An input/output error" ) );
        assertTrue( Dialogs.messages.get( 1 ).endsWith( "HTTP 400: Unknown feature type: bel:rivers" ) );
        // Neither failure adds a layer.
        assertTrue( layers( context, "Working" ).isEmpty() );
    }
}
