/*
 * Exercises the CfgServiceClient requests against the configuration servlet on a TestServer:
 * login, creating and listing services, downloading and uploading a configuration directory,
 * service lookup, the server environment, a shapefile upload into PostGIS and a tiling run, and
 * then the failures. The GUI methods report success as a boolean or null and record their errors
 * in Dialogs.messages, while getConfiguration throws IOException. The public start(client) is
 * shared: it adds an admin user, starts the server and logs the given client in.
 */
package de.mellezo.deejump.owsconfig.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.TestServer;
import de.mellezo.wcfgs.i18n.I18N;
import de.mellezo.wcfgs.util.ManageUsers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's requests to the configuration servlet in Tomcat.
 */
public class CfgServiceClientTest {

    static TestServer server;

    /**
     * Logged in by the class setup and used by both tests as the same session.
     */
    static CfgServiceClient client = new CfgServiceClient();

    static final File DATA = new File( "../001_deejump/src/test/resources/data" );

    /** starts the server with the admin, logs the client in */
    public static TestServer start( CfgServiceClient client )
                            throws Exception {
        TestServer server = new TestServer();
        ManageUsers.main( new String[] { server.users.getPath(), "add", "admin", "secret", "true" } );
        server.start();
        assertTrue( client.loginGUI( server.url(), "admin", "secret" ) );
        return server;
    }

    @BeforeClass
    public static void start()
                            throws Exception {
        server = start( client );
    }

    @AfterClass
    public static void stop()
                            throws Exception {
        server.stop();
    }

    @Test
    public void requests()
                            throws Exception {
        String base = "http://localhost:" + server.port;
        assertTrue( client.createServiceGUI( "c1", "WMS", base ) );
        assertTrue( client.getMyServicesGUI() );
        // services maps service name to type, filled by getMyServicesGUI.
        assertEquals( "WMS", client.services.get( "c1" ) );
        CfgServiceClient other = new CfgServiceClient();
        // Logging in alone fills services and states for a fresh client, matching the first
        // client.
        assertTrue( other.loginGUI( server.url(), "admin", "secret" ) );
        assertEquals( "[c1]", other.services.keySet().toString() );
        assertEquals( client.states.keySet(), other.states.keySet() );

        // Downloads the configuration into a local directory.
        File dir = client.getConfigurationGUI( "c1" );
        assertTrue( new File( dir, "wms_configuration.xml" ).exists() );
        new File( dir, "sub" ).mkdir();
        Files.write( new File( dir, "sub/x.txt" ).toPath(), "x".getBytes() );
        // Uploads the whole directory, including the new subdirectory, to the service's conf/wms
        // directory.
        assertTrue( client.putConfigurationGUI( "c1", dir ) );
        assertTrue( new File( server.webapps, "c1/WEB-INF/conf/wms/sub/x.txt" ).exists() );

        assertEquals( base + "/c1/services", client.describeServiceGUI( "c1" ) );
        assertEquals( "c1", client.findServiceGUI( base + "/c1/services" ) );
        // An unknown URL yields an empty string, not null.
        assertEquals( "", client.findServiceGUI( base + "/c2/services" ) );

        assertTrue( client.describeEnvironmentGUI() );
        assertEquals( "jdbc:postgresql://localhost:5432/owsconfig", client.postgisurl );
        // The Oracle URL stays null, as the environment has none.
        assertEquals( "owsconfig owsconfig null", client.postgisuser + " " + client.postgispass + " "
                                                  + client.oracleurl );
        String table = "roads" + System.nanoTime();
        assertTrue( client.uploadShapefileGUI( 0, new File( DATA, "roads.shp" ).getPath(), "EPSG:4326", table,
                                               new File( DATA, "roads.xsd" ) ) );
        assertTrue( GuiUtils.containsTable( client.postgisurl, "owsconfig", "owsconfig", table ) );

        RTBParams params = new RTBParams();
        params.rootDir = dir.getPath();
        params.outDir = new File( dir, "out" ).getPath();
        assertTrue( client.runRTBGUI( params ) );
        // Polls up to 100 times at 100 ms, about ten seconds, because the output directory may
        // appear after runRTBGUI returns.
        for ( int i = 0; i < 100 && !new File( params.outDir ).exists(); ++i ) {
            Thread.sleep( 100 );
        }
        assertTrue( new File( params.outDir ).isDirectory() );
    }

    @Test
    public void errors()
                            throws Exception {
        // Cleared so the list below holds exactly these four failures in order.
        Dialogs.messages.clear();
        assertFalse( new CfgServiceClient().loginGUI( server.url(), "admin", "wrong" ) );
        // Nothing listens on port 1, so the connection is refused.
        assertFalse( new CfgServiceClient().loginGUI( "http://localhost:1/cfg", "admin", "secret" ) );
        assertNull( client.getConfigurationGUI( "nothere" ) );
        assertFalse( client.startServiceGUI( "nothere" ) );
        assertEquals( Arrays.asList( I18N.get( "Login.invaliduserpass" ), "Connection refused",
                                     I18N.get( "General.notallowed" ), I18N.get( "RemoveService.notexists" ) ),
                      Dialogs.messages );
        try {
            // The non-GUI variant throws instead, with the same text the GUI variant records.
            client.getConfiguration( "nothere" );
            fail();
        } catch ( IOException e ) {
            assertEquals( I18N.get( "General.notallowed" ), e.getMessage() );
        }
    }
}
