/*
 * Runs the remote publishing wizards and the server management wizard inside a workbench against a
 * TestServer, then checks what reached the server: database tables, the WMS configuration, feature
 * type schemas, styles, and the layers the workbench shows afterwards. Class setup writes an admin
 * and a non-admin user into the server's users file before starting it, and all tests share that
 * server and its WMS configuration, so names get a nanoTime suffix. Helpers select layers by
 * class, log in, choose the WMS and read files locally or under the server's webapps directory.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.Layerable;
import com.vividsolutions.jump.workbench.model.WMSLayer;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.LayerPropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.ManageServicesPanel;
import de.mellezo.deejump.owsconfig.ui.ManageUsersPanel;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.SelectRemotePanel;
import de.mellezo.deejump.plugin.wfs.WFSLayer;
import de.mellezo.deejump.util.Wizard;
import de.mellezo.wcfgs.TestServer;
import de.mellezo.wcfgs.util.ManageUsers;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wizards that publish to the configuration servlet and manage it, against the servlet in Tomcat.
 */
public class RemoteWizardsTest {

    /**
     * DATA points into the other module's test resources; WMS is the service's configuration
     * directory below webapps.
     */
    static final String DATA = "../001_deejump/src/test/resources/data/", WMS = "suWMS/WEB-INF/conf/wms/";

    static TestServer server;

    static String url, wfs;

    @BeforeClass
    public static void start()
                            throws Exception {
        server = new TestServer();
        // The last argument marks admin rights: true here, false for the second user, who in the
        // menu test gets no user management page.
        ManageUsers.main( new String[] { server.users.getPath(), "add", "admin", "secret", "true" } );
        ManageUsers.main( new String[] { server.users.getPath(), "add", "bob", "pw", "false" } );
        server.start();
        url = "http://localhost:" + server.port;
        // Endpoint of the suWFS service, also used to point a WFS layer back at a working server.
        wfs = url + "/suWFS/services";
        server.createRoadsServices();
    }

    @AfterClass
    public static void stop()
                            throws Exception {
        server.stop();
    }

    static String read( String file )
                            throws Exception {
        File f = new File( file );
        // A path that exists locally is read as is, otherwise it is resolved under webapps; the
        // bytes are decoded as UTF-8.
        return new String( Files.readAllBytes( ( f.exists() ? f : new File( server.webapps, file ) ).toPath() ), "UTF-8" );
    }

    /** selects the layers of that class in the layer list */
    static void select( PlugInContext context, Class<?> type )
                            throws Exception {
        Dialogs.onEDT( () -> {
            JTree tree = Dialogs.find( context.getLayerNamePanel(), JTree.class );
            // Checks each visible row's user object for exactly that class, not subclasses;
            // setSelectionRow replaces the selection, so with several matches the last one stays
            // selected.
            for ( int i = 0; i < tree.getRowCount(); ++i ) {
                if ( ( (DefaultMutableTreeNode) tree.getPathForRow( i ).getLastPathComponent() ).getUserObject().getClass() == type ) {
                    tree.setSelectionRow( i );
                }
            }
            return null;
        } );
    }

    static void login( Wizard w, String user, String pass ) {
        // Fills the server, user and password and presses next; with bad credentials the login
        // page stays visible.
        RemoteLoginPanel p = Dialogs.find( w, RemoteLoginPanel.class );
        p.server.setSelectedItem( server.url() );
        p.username.setText( user );
        p.password.setText( pass );
        w.next.doClick();
    }

    /** logs in as admin and chooses the WMS */
    static void chooseWMS( Wizard w ) {
        login( w, "admin", "secret" );
        Dialogs.find( w, SelectRemotePanel.class ).servicesList.setSelectedValue( "suWMS.xml", false );
        w.next.doClick();
    }

    /** @return the WMS layer's names */
    static List<String> wmsLayer( PlugInContext context ) {
        // Searches only the first category and returns the names of its first WMS layer, or null
        // if it has none.
        for ( Layerable l : context.getLayerManager().getCategories().get( 0 ).getLayerables() ) {
            if ( l instanceof WMSLayer ) {
                return ( (WMSLayer) l ).getLayerNames();
            }
        }
        return null;
    }

    @Test
    public void publishShapefileLayer()
                            throws Exception {
        PlugInContext context = Dialogs.workbench( DATA + "roads.shp" );
        select( context, Layer.class );
        // The suffix keeps the table and layer names new across runs in the shared database and
        // configuration.
        String table = "pub" + System.nanoTime();
        Dialogs.messages.clear();
        Dialogs.onEDT( () -> {
            Wizard w = RemoteWMSWizard.getWizard( context );
            // The wrong password records the only message expected below and keeps the wizard on
            // the login page.
            login( w, "admin", "wrong" );
            assertTrue( Dialogs.find( w, RemoteLoginPanel.class ).isVisible() );
            chooseWMS( w );
            w.next.doClick(); // the top layer is the parent
            LayerPropertiesPanel props = Dialogs.find( w, LayerPropertiesPanel.class );
            props.name.setText( table );
            props.title.setText( "Roads" );
            w.next.doClick();
            // Renames the attribute in row 0 to street, which the schema then shows as
            // name="street".
            Dialogs.find( w, PropertiesPanel.class ).attributes.setValueAt( "street", 0, 0 );
            w.next.doClick();
            w.next.doClick();
            return null;
        } );
        assertEquals( "[Invalid user name or password.]", Dialogs.messages.toString() );
        try ( Connection c = DriverManager.getConnection( "jdbc:postgresql://localhost:5432/owsconfig", "owsconfig",
                                                          "owsconfig" ) ) {
            // count(*) OVER () puts the total row count on every row, so the first row gives its
            // name and the total, e.g. "Main Street 3".
            ResultSet rs = c.createStatement().executeQuery( "SELECT name, count(*) OVER () FROM \"" + table
                                                             + "\" ORDER BY id" );
            assertTrue( rs.next() );
            assertEquals( "Main Street 3", rs.getString( 1 ) + " " + rs.getInt( 2 ) );
        }
        String conf = read( WMS + "wms_configuration.xml" );
        // The layer appears by name and as the app-qualified feature type.
        assertTrue( conf, conf.contains( "<Name>" + table + "</Name>" ) && conf.contains( ">app:" + table + "<" ) );
        assertTrue( read( WMS + "featuretypes/" + table + ".xsd" ).contains( "name=\"street\"" ) );
        assertTrue( read( WMS + "styles/" + table + ".xml" ).contains( "LineSymbolizer" ) );
        assertEquals( asList( table ), wmsLayer( context ) );
        // The source layer is hidden once its WMS layer is in the workbench.
        assertFalse( context.getLayerManager().getCategories().get( 0 ).getLayerables().get( 0 ).isVisible() );
    }

    @Test
    public void publishStyle()
                            throws Exception {
        PlugInContext context = Dialogs.workbench( DATA + "roads.shp" );
        select( context, Layer.class );
        String name = "style" + System.nanoTime();
        // Reused for every name prompt: types the style name and confirms.
        Dialogs.Handler input = d -> {
            Dialogs.find( d, JTextField.class ).setText( name );
            Dialogs.button( d, "OK" ).doClick();
        };
        Dialogs.expect( input );
        Dialogs.onEDT( () -> {
            chooseWMS( Style2RemoteWMSWizard.getWizard( context ) );
            return null;
        } );
        File file = new File( server.webapps, WMS + "styles/" + name + ".xml" );
        assertTrue( read( file.getPath() ).contains( "LineSymbolizer" ) );
        // an existing style is overwritten after Yes only
        Files.write( file.toPath(), "x".getBytes() );
        // Handlers are used in order: name, No to the overwrite question, name, closing the
        // question window, name.
        Dialogs.expect( input );
        Dialogs.expect( Dialogs.click( "No" ) );
        Dialogs.expect( input );
        Dialogs.expect( d -> d.dispatchEvent( new WindowEvent( d, WindowEvent.WINDOW_CLOSING ) ) );
        Dialogs.expect( input );
        Dialogs.onEDT( () -> {
            Wizard w = Style2RemoteWMSWizard.getWizard( context );
            chooseWMS( w );
            assertEquals( "x", read( file.getPath() ) );
            w.next.doClick(); // the question closed without an answer
            assertEquals( "x", read( file.getPath() ) );
            w.next.doClick();
            return null;
        } );
        assertTrue( read( file.getPath() ).contains( "LineSymbolizer" ) );
    }

    @Test
    public void publishWFSLayer()
                            throws Exception {
        // Loads the shapefile and a WFS layer for app:roads on suWFS.
        PlugInContext context = Dialogs.workbench( DATA + "roads.shp", "wfs:" + wfs + "#app:roads" );
        select( context, Layer.class );
        Dialogs.messages.clear();
        // With the shapefile layer selected, no wizard is built and the nowfslayer message is
        // recorded.
        assertNull( Dialogs.onEDT( () -> AddWFSLayerWizard.getWizard( context ) ) );
        select( context, WFSLayer.class );
        WFSLayer layer = (WFSLayer) context.getLayerNamePanel().getSelectedLayers()[0];
        String name = "wfsroads" + System.nanoTime();
        Dialogs.onEDT( () -> {
            Wizard w = AddWFSLayerWizard.getWizard( context );
            chooseWMS( w );
            w.next.doClick();
            Dialogs.find( w, LayerPropertiesPanel.class ).name.setText( name );
            w.next.doClick();
            // A missing service makes next fail with wfsnotfound; restoring the URL lets the
            // following next succeed.
            layer.setServerURL( url + "/nothere/services" );
            w.next.doClick();
            layer.setServerURL( wfs );
            w.next.doClick();
            return null;
        } );
        assertEquals( asList( I18N.get( "AddWFSLayerWizard.nowfslayer" ), I18N.get( "AddWFSLayerWizard.wfsnotfound" ) ),
                      Dialogs.messages );
        assertTrue( read( WMS + "wms_configuration.xml" ).contains( "<Name>" + name + "</Name>" ) );
        assertTrue( read( WMS + "featuretypes/" + name + ".xsd" ).contains( "name=\"roads\"" ) );
        assertEquals( asList( name ), wmsLayer( context ) );
        assertFalse( layer.isVisible() );
    }

    @Test
    public void manageServerFromMenu()
                            throws Exception {
        // Starts the workbench with the plugin so its menu item exists.
        PlugInContext context = Dialogs.workbench( OWSConfigPlugin.class.getName() );
        // Answers the service edit dialog: deferred so the clicks run after the handler returns;
        // Add opens the name prompt handled next, then OK closes the editor.
        Dialogs.expect( d -> SwingUtilities.invokeLater( () -> { // edit the WMS: add a layer
            Dialogs.button( d, I18N.get( "General.add" ) ).doClick();
            Dialogs.button( d, I18N.get( "General.ok" ) ).doClick();
        } ) );
        Dialogs.expect( d -> {
            Dialogs.find( d, JTextField.class ).setText( "managed" );
            Dialogs.button( d, I18N.get( "General.ok" ) ).doClick();
        } );
        Dialogs.onEDT( () -> {
            JMenu menu = context.getWorkbenchFrame().getJMenuBar().getMenu( 0 );
            for ( int i = 0; i < menu.getItemCount(); ++i ) {
                if ( menu.getItem( i ).getText().equals( I18N.get( "OWSConfigPlugin.manageserver" ) ) ) {
                    menu.getItem( i ).doClick();
                }
            }
            Wizard w = null;
            // Takes the last showing Wizard, since getWindows also lists hidden windows.
            for ( Window win : Window.getWindows() ) {
                w = win instanceof Wizard && win.isShowing() ? (Wizard) win : w;
            }
            login( w, "bob", "pw" );
            // The non-admin gets no user page and the button already reads Finish, so the wizard
            // would end here.
            assertNull( Dialogs.find( w, ManageUsersPanel.class ) );
            assertEquals( I18N.get( "Wizard.finish" ), w.next.getText() );
            w.back.doClick();
            login( w, "admin", "secret" );
            JList<?> services = Dialogs.find( Dialogs.find( w, ManageServicesPanel.class ), JList.class );
            services.setSelectedIndex( 1 );
            // Index 1 is the WMS, shown with type, name and state.
            assertEquals( "WMS - suWMS (running)", services.getSelectedValue().toString() );
            Dialogs.button( w, I18N.get( "General.edit" ) ).doClick();
            w.next.doClick();
            ListModel<?> users = Dialogs.find( Dialogs.find( w, ManageUsersPanel.class ), JList.class ).getModel();
            assertEquals( 2, users.getSize() );
            // Both users are listed, in no fixed order.
            assertTrue( users.getElementAt( 0 ).equals( "bob" ) || users.getElementAt( 1 ).equals( "bob" ) );
            w.next.doClick();
            return null;
        } );
        assertTrue( read( WMS + "wms_configuration.xml" ).contains( "<Name>managed</Name>" ) );
    }
}
