/*
 * Drives the service and user management panels against a live TestServer through one shared
 * CfgServiceClient, which start() hands to CfgServiceClientTest.start before any test runs. Swing
 * work goes through edt, and buttons are pressed by click. click first queues any dialog handlers
 * with Dialogs.expect, then clicks the button whose label is the I18N text for a key.
 * manageServices creates, edits, restarts, extracts, overwrites, stops, starts and removes
 * services, polling the panel's list with waitFor until it matches. manageUsers adds, edits and
 * removes a user, and checks that the panel still works after a failed request.
 */
package de.mellezo.deejump.owsconfig.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.plugin.PluginUtils;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClientTest;
import de.mellezo.wcfgs.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vividsolutions.jump.util.Blackboard;

/**
 * Managing the server's services and users through the panels.
 */
public class ManagePanelsTest {

    /**
     * Started once for the class and shared by both tests, so services or users one test leaves
     * behind are visible to the other.
     */
    static TestServer server;

    /**
     * Passed to CfgServiceClientTest.start and to both panels; manageUsers also calls it directly
     * and briefly swaps its session.
     */
    static CfgServiceClient client = new CfgServiceClient();

    @BeforeClass
    public static void start()
                            throws Exception {
        server = CfgServiceClientTest.start( client );
    }

    @AfterClass
    public static void stop()
                            throws Exception {
        server.stop();
    }

    static void edt( Runnable code )
                            throws Exception {
        // Executors.callable turns the Runnable into a Callable that returns null, which lets void
        // actions use the same Dialogs.onEDT call as value-returning ones.
        Dialogs.onEDT( Executors.callable( code ) );
    }

    static void click( JPanel panel, String key, Dialogs.Handler... hs )
                            throws Exception {
        // Handlers are queued before the click so they are in place when the button's action opens
        // its dialogs; with no handlers the click is a plain press.
        for ( Dialogs.Handler h : hs ) {
            Dialogs.expect( h );
        }
        edt( () -> Dialogs.button( panel, I18N.get( key ) ).doClick() );
    }

    static void select( ManageServicesPanel p, String... names )
                            throws Exception {
        List<String> list = Arrays.asList( names );
        Object[] es = p.services.toArray();
        // Picks the rows whose third space-separated token is one of the names; for example "WMS -
        // mWMS (running)" splits into WMS, -, mWMS, (running), so index 2 gives mWMS. A name that
        // matches no row is ignored.
        int[] is = IntStream.range( 0, es.length ).filter( i -> list.contains( es[i].toString().split( " " )[2] ) ).toArray();
        edt( () -> p.servicesList.setSelectedIndices( is ) );
    }

    static void waitFor( ManageServicesPanel p, String list )
                            throws Exception {
        // Polls up to 50 times at 200 ms, about 10 seconds, refreshing the list on the EDT each
        // round until its text matches; the assert that follows reports both strings if time runs
        // out.
        for ( int i = 0; i < 50 && !list.equals( p.services.toString() ); ++i ) {
            Thread.sleep( 200 );
            edt( p::updateServicesList );
        }
        assertEquals( list, p.services.toString() );
    }

    @Test
    public void manageServices()
                            throws Exception {
        ManageServicesPanel panel = Dialogs.onEDT( () -> {
            ManageServicesPanel p = new ManageServicesPanel( client, new Blackboard() );
            JFrame f = new JFrame();
            f.add( p );
            f.pack();
            f.setVisible( true );
            p.setServices( null );
            return p;
        } );
        for ( String type : new String[] { "WMS", "WFS", "WCS" } ) {
            // The handler fills the new-service dialog with the name "m" plus the type, for
            // example mWMS, picks the type and confirms.
            click( panel, "General.add", d -> {
                NewServicePanel n = Dialogs.find( d, NewServicePanel.class );
                n.name.setText( "m" + type );
                n.type.setSelectedItem( type );
                Dialogs.button( d, "OK" ).doClick();
            } );
        }
        // The expected list is ordered WCS, WFS, WMS even though the services were created in the
        // order WMS, WFS, WCS.
        waitFor( panel, "[WCS - mWCS (running), WFS - mWFS (running), WMS - mWMS (running)]" );

        // each editor opens; OK keeps the configuration, the restart uploads it
        List<String> editors = new LinkedList<String>();
        for ( String name : new String[] { "mWCS", "mWFS", "mWMS" } ) {
            select( panel, name );
            click( panel, "General.edit", d -> {
                // Records the simple class name of the first component in the editor dialog, so
                // the check below shows which editor each service type opens.
                editors.add( d.getContentPane().getComponent( 0 ).getClass().getSimpleName() );
                Dialogs.button( d, "OK" ).doClick();
            } );
            // After OK, changedServices maps the service name to a local directory. A marker file
            // written there must reach the server's conf directory through the restart, which the
            // check two lines down proves.
            Files.write( new File( panel.changedServices.get( name ), "marker" ).toPath(), name.getBytes() );
            click( panel, "General.restart" );
            // For example "mWCS" becomes "WCS" and then "wcs", the conf subdirectory of that
            // service type.
            String type = name.substring( 1 ).toLowerCase();
            assertTrue( new File( server.webapps, name + "/WEB-INF/conf/" + type + "/marker" ).exists() );
        }
        // The order follows the loop: mWCS, then mWFS, then mWMS.
        assertEquals( "[CoveragePanel, FeatureTypesPanel, LayerTreePanel]", editors.toString() );
        // Every restart above uploaded its service's pending changes and left nothing in
        // changedServices.
        assertTrue( panel.changedServices.isEmpty() );

        select( panel, "mWMS" );
        // Dialogs.click( "OK" ) answers the confirmation dialog, so the extraction goes ahead.
        click( panel, "General.extractwfs", Dialogs.click( "OK" ) );
        select( panel, "mWMS" );
        click( panel, "General.extractwcs", Dialogs.click( "OK" ) );
        // The extracted services carry the names TestWFSmWMS and TestWCSmWMS, and the list shows
        // them ahead of the three original services.
        waitFor( panel, "[WCS - TestWCSmWMS (running), WFS - TestWFSmWMS (running), WCS - mWCS (running), "
                        + "WFS - mWFS (running), WMS - mWMS (running)]" );

        // an edit is uploaded before the overwrites, and Finish uploads it no more: the overwrites stay
        select( panel, "mWMS" );
        click( panel, "General.edit", Dialogs.click( "OK" ) );
        // Cleared so that the check after the overwrites sees only the two confirmation messages.
        Dialogs.messages.clear();
        select( panel, "mWMS", "mWFS" );
        click( panel, "General.overwritewfs" );
        select( panel, "mWMS", "mWCS" );
        click( panel, "General.overwritewcs" );
        assertEquals( Arrays.asList( I18N.get( "General.operationok" ), I18N.get( "General.operationok" ) ),
                      Dialogs.messages );
        // what the wizard's Finish does
        assertTrue( PluginUtils.putAll( panel.changedServices, client ) );
        // For each of wfs and wcs, the mWMS LOCAL copy must equal the source service's
        // configuration byte for byte. This shows that putAll, which uploaded the earlier edit,
        // did not replace the overwritten copies.
        for ( String type : new String[] { "wfs", "wcs" } ) {
            File conf = new File( server.webapps, "m" + type.toUpperCase() + "/WEB-INF/conf/" + type );
            File local = new File( server.webapps, "mWMS/WEB-INF/conf/wms/LOCAL" + type.toUpperCase()
                                                   + "_capabilities.xml" );
            assertArrayEquals( Files.readAllBytes( new File( conf, type + "_configuration.xml" ).toPath() ),
                               Files.readAllBytes( local.toPath() ) );
        }
        // a failed upload stays pending, and so do those after it
        File dir = Files.createTempDirectory( "cfg" ).toFile();
        // "a" is not a service on the server, so its upload fails.
        panel.changedServices.put( "a", dir );
        panel.changedServices.put( "mWMS", dir );
        // putAll returns false, and both keys are still present afterwards, including mWMS, which
        // comes after the failed entry.
        assertFalse( PluginUtils.putAll( panel.changedServices, client ) );
        assertEquals( "[a, mWMS]", panel.changedServices.keySet().toString() );
        // Cleared so that the restart below does not try to upload the temporary directory.
        panel.changedServices.clear();

        select( panel, "mWMS" );
        click( panel, "General.stop" );
        // contains rather than equals, because the extracted services are still in the list.
        assertTrue( panel.services.toString().contains( "WMS - mWMS (stopped)" ) );
        select( panel, "mWMS" );
        click( panel, "General.start" );
        assertTrue( panel.services.toString().contains( "WMS - mWMS (running)" ) );
        select( panel, "mWMS" );
        click( panel, "General.restart" );
        assertTrue( panel.services.toString().contains( "WMS - mWMS (running)" ) );

        // Selects every row, from index 0 to size - 1, so remove deletes all services at once.
        edt( () -> panel.servicesList.setSelectionInterval( 0, panel.services.size() - 1 ) );
        click( panel, "General.remove" );
        assertEquals( "[]", panel.services.toString() );
        // Removing a service also deletes its webapp directory.
        assertFalse( new File( server.webapps, "mWMS" ).exists() );
    }

    @Test
    public void manageUsers()
                            throws Exception {
        // A WFS named u1 gives the user dialog a service it can assign.
        assertTrue( client.createServiceGUI( "u1", "WFS", "http://localhost:" + server.port ) );
        ManageUsersPanel panel = Dialogs.onEDT( () -> new ManageUsersPanel( client ) );
        JList<?> users = Dialogs.find( panel, JList.class );
        click( panel, "General.add", d -> {
            UserPanel u = Dialogs.find( d, UserPanel.class );
            u.user.setText( "carl" );
            u.password.setText( "pw" );
            u.canAddRemove.setSelected( true );
            // The last child of UserPanel is taken as the scroll pane of available services. Its
            // first entry is selected and "<" moves it to the user's services.
            JScrollPane available = (JScrollPane) u.getComponent( u.getComponentCount() - 1 );
            ( (JList<?>) available.getViewport().getView() ).setSelectedIndex( 0 );
            Dialogs.button( u, "<" ).doClick();
            Dialogs.button( d, "OK" ).doClick();
        } );
        // The user line reads name, add/remove right, then services: "carl true u1".
        assertTrue( client.getUsersGUI().contains( "carl true u1" ) );

        edt( () -> users.setSelectedValue( "carl", false ) );
        click( panel, "General.edit", d -> {
            UserPanel u = Dialogs.find( d, UserPanel.class );
            u.password.setText( "pw2" );
            u.canAddRemove.setSelected( false );
            // Selects the first assigned service, and ">" moves it back to the available list.
            Dialogs.find( u, JList.class ).setSelectedIndex( 0 );
            Dialogs.button( u, ">" ).doClick();
            Dialogs.button( d, "OK" ).doClick();
        } );
        assertTrue( client.getUsersGUI().contains( "carl false" ) );
        // A fresh client logging in with pw2 shows the new password reached the server.
        assertTrue( new CfgServiceClient().loginGUI( server.url(), "carl", "pw2" ) );

        edt( () -> users.setSelectedValue( "carl", false ) );
        click( panel, "General.remove" );
        // After the removal, admin is the only listed user.
        assertEquals( "admin", users.getModel().getElementAt( 0 ) );
        assertEquals( 1, users.getModel().getSize() );
        // after a failed request the listed users can still be edited
        String session = client.session;
        // An invalid session makes updateUsers return false. The real session is restored right
        // after so that the following edit and removeGUI calls still succeed.
        client.session = "none";
        assertFalse( Dialogs.onEDT( panel::updateUsers ) );
        client.session = session;
        edt( () -> users.setSelectedValue( "admin", false ) );
        // The edit dialog still opens for a listed user after the failure, and Cancel closes it.
        click( panel, "General.edit", Dialogs.click( "Cancel" ) );
        assertTrue( client.removeGUI( "u1" ) );
    }
}
