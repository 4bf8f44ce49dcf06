/*
 * Sends the configuration servlet's requests as URL query parameters, with an optional body, to a
 * TestServer whose users file gets an admin before start. start() logs the admin in once and keeps
 * the session id for the tests. ok asserts status 200, and refused asserts status 400 with a
 * ServiceExceptionReport containing a given text. The tests cover login, malformed requests, the
 * service lifecycle with a configuration round trip and local WFS/WCS extraction and overwrite,
 * user rights, shapefile upload into a PostgreSQL database, and starting an RTB run. zip and unzip
 * convert between maps of file name to bytes and zip archives, for configuration and shapefile
 * transfer.
 */
package de.mellezo.wcfgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.wcfgs.TestServer.Answer;
import de.mellezo.wcfgs.util.ManageUsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.deegree.security.session.MemoryBasedSessionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration servlet's requests, sent as a client sends them, to the servlet in Tomcat.
 */
public class CfgServletTest {

    /**
     * One server for the whole class, so the services and users created by one test stay visible
     * to the others.
     */
    static TestServer server;

    /**
     * The admin's session id, taken as the trimmed first line of the Login answer.
     */
    static String admin;

    /**
     * Test data of a sibling module, resolved against the working directory the tests run in.
     */
    static final File DATA = new File( "../001_deejump/src/test/resources/data" );

    @BeforeClass
    public static void start()
                            throws Exception {
        server = new TestServer();
        ManageUsers.main( new String[] { server.users.getPath(), "add", "admin", "secret", "true" } );
        server.start();
        admin = login( "admin", "secret" ).text().split( "\n" )[0].trim();
    }

    @AfterClass
    public static void stop()
                            throws Exception {
        server.stop();
    }

    static Answer send( byte[] body, String... params )
                            throws Exception {
        StringBuilder sb = new StringBuilder( server.url() );
        // params alternate name and value. The first pair is joined with '?' and the rest with
        // '&', and only values are URL-encoded in UTF-8. For example, "USER", "a b" becomes
        // USER=a+b. An odd count throws ArrayIndexOutOfBoundsException on params[i + 1].
        for ( int i = 0; i < params.length; i += 2 ) {
            sb.append( i == 0 ? '?' : '&' ).append( params[i] ).append( '=' );
            sb.append( URLEncoder.encode( params[i + 1], "UTF-8" ) );
        }
        return TestServer.request( sb.toString(), body );
    }

    static Answer login( String user, String pass )
                            throws Exception {
        return send( null, "REQUEST", "Login", "USER", user, "PASSWORD", pass );
    }

    static Answer ok( Answer a ) {
        // The body text is the assert message, so a failure shows the server's explanation.
        assertEquals( a.text(), 200, a.status );
        return a;
    }

    static void refused( Answer a, String message ) {
        assertEquals( 400, a.status );
        // Both the report marker and the expected text must occur in the body.
        assertTrue( a.text(), a.text().contains( "ServiceExceptionReport" ) && a.text().contains( message ) );
    }

    static Map<String, String> myServices( String session )
                            throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // Each non-blank line has the form name=TYPE=state. For example, "myWMS=WMS=running" maps
        // myWMS to "WMS=running". A line with fewer than two '=' signs throws
        // ArrayIndexOutOfBoundsException.
        for ( String line : ok( send( null, "REQUEST", "GetMyServices", "SESSION", session ) ).text().split( "\n" ) ) {
            if ( !line.trim().isEmpty() ) {
                String[] ss = line.trim().split( "=" );
                map.put( ss[0], ss[1] + "=" + ss[2] );
            }
        }
        return map;
    }

    static void waitFor( String session, String service, String state )
                            throws Exception {
        // Polls up to 100 times at 200 ms, about 20 seconds, and then asserts, so a service that
        // never reaches the state fails with the last value seen.
        for ( int i = 0; i < 100 && !state.equals( myServices( session ).get( service ) ); ++i ) {
            Thread.sleep( 200 );
        }
        assertEquals( state, myServices( session ).get( service ) );
    }

    @Test
    public void login()
                            throws Exception {
        String[] lines = ok( login( "admin", "secret" ) ).text().split( "\n" );
        // A real session id is more than ten characters long.
        assertTrue( lines[0].trim().length() > 10 );
        refused( login( "admin", "wrong" ), "Invalid user name or password" );
        refused( login( "nobody", "secret" ), "Invalid user name or password" );
        // A missing PASSWORD parameter is refused with a message that names it.
        refused( send( null, "REQUEST", "Login", "USER", "admin" ), "PASSWORD" );
    }

    @Test
    public void requestErrors()
                            throws Exception {
        refused( send( null ), "REQUEST" );
        refused( send( null, "REQUEST", "GetMyServices" ), "session" );
        refused( send( null, "REQUEST", "GetMyServices", "SESSION", "unknown" ), "session" );
        // The session is created directly in MemoryBasedSessionManager instead of through Login,
        // with a lifetime argument of 1. After the 20 ms sleep, the servlet must report it as
        // expired.
        String dead = MemoryBasedSessionManager.createSession( "admin", 1 ).getSessionID().getId();
        Thread.sleep( 20 );
        refused( send( null, "REQUEST", "GetMyServices", "SESSION", dead ), "expired" );
        refused( send( null, "REQUEST", "Frobnicate", "SESSION", admin ), "Frobnicate" );
        // CreateService without URL is refused naming URL; with an unknown TYPE, the refusal
        // echoes that type.
        refused( send( null, "REQUEST", "CreateService", "SESSION", admin, "NAME", "x", "TYPE", "wms" ), "URL" );
        refused( send( null, "REQUEST", "CreateService", "SESSION", admin, "NAME", "x", "URL", "http://h",
                       "TYPE", "xyz" ), "xyz" );
    }

    @Test
    public void services()
                            throws Exception {
        String url = "http://localhost:" + server.port;
        for ( String type : new String[] { "WMS", "WFS", "WCS" } ) {
            ok( send( null, "REQUEST", "CreateService", "SESSION", admin, "NAME", "my" + type, "TYPE", type, "URL",
                      url ) );
            String lower = type.toLowerCase();
            // For example, for WMS this is webapps/myWMS/WEB-INF/conf/wms/wms_configuration.xml.
            File conf = new File( server.webapps, "my" + type + "/WEB-INF/conf/" + lower + "/" + lower
                                                  + "_configuration.xml" );
            String text = new String( Files.readAllBytes( conf.toPath() ), "UTF-8" );
            // The new configuration holds the service's own address: the base URL plus
            // /my<type>/services.
            assertTrue( text.contains( url + "/my" + type + "/services" ) );
            String webxml = new String( Files.readAllBytes( new File( server.webapps, "my" + type
                                                                                      + "/WEB-INF/web.xml" ).toPath() ) );
            // The service's web.xml must contain the lower-case type as element text, for example
            // ">wms<".
            assertTrue( webxml, webxml.contains( ">" + lower + "<" ) );
            waitFor( admin, "my" + type, type + "=running" );
        }
        // Creating a second service with an existing name is refused with "exists".
        refused( send( null, "REQUEST", "CreateService", "SESSION", admin, "NAME", "myWMS", "TYPE", "WMS", "URL",
                       url ), "exists" );
        // the deployed service answers with its configuration
        Answer caps = TestServer.request( url + "/myWMS/services?REQUEST=GetCapabilities", null );
        assertTrue( ok( caps ).text().contains( "WMT_MS_Capabilities" ) );

        assertEquals( url + "/myWFS/services",
                      ok( send( null, "REQUEST", "DescribeService", "SESSION", admin, "NAME", "myWFS" ) ).text().trim() );
        refused( send( null, "REQUEST", "DescribeService", "SESSION", admin, "NAME", "nothere" ), "does not exist" );
        assertEquals( "myWFS", ok( send( null, "REQUEST", "FindService", "SESSION", admin, "URL",
                                         url + "/myWFS/services" ) ).text().trim() );
        // An unknown URL gives an empty body with status 200, not a refusal; the text is compared
        // without trim.
        assertEquals( "", ok( send( null, "REQUEST", "FindService", "SESSION", admin, "URL", url + "/x" ) ).text() );

        // stop, start, restart
        ok( send( null, "REQUEST", "StopService", "SESSION", admin, "NAME", "myWMS" ) );
        waitFor( admin, "myWMS", "WMS=stopped" );
        ok( send( null, "REQUEST", "StartService", "SESSION", admin, "NAME", "myWMS" ) );
        waitFor( admin, "myWMS", "WMS=running" );
        ok( send( null, "REQUEST", "RestartService", "SESSION", admin, "NAME", "myWMS" ) );
        waitFor( admin, "myWMS", "WMS=running" );
        refused( send( null, "REQUEST", "StartService", "SESSION", admin, "NAME", "nothere" ), "does not exist" );

        // get and put the configuration
        byte[] zip = ok( send( null, "REQUEST", "GetConfiguration", "SESSION", admin, "NAME", "myWMS" ) ).body;
        Map<String, byte[]> files = unzip( zip );
        assertTrue( files.keySet().toString(), files.containsKey( "wms_configuration.xml" ) );
        assertTrue( files.containsKey( "styles.xml" ) );
        // Inserts a marker comment before the closing root element, zips the files again and puts
        // them back. The file on disk must then contain the marker.
        files.put( "wms_configuration.xml", new String( files.get( "wms_configuration.xml" ), "UTF-8" ).replace(
                                                                                                                "</WMT_MS_Capabilities>",
                                                                                                                "<!-- edited --></WMT_MS_Capabilities>" ).getBytes( "UTF-8" ) );
        ok( send( zip( files ), "REQUEST", "PutConfiguration", "SESSION", admin, "NAME", "myWMS" ) );
        File wmsConf = new File( server.webapps, "myWMS/WEB-INF/conf/wms/wms_configuration.xml" );
        assertTrue( new String( Files.readAllBytes( wmsConf.toPath() ) ).contains( "<!-- edited -->" ) );
        // Waits until myWMS reports running again before the next step uses it.
        waitFor( admin, "myWMS", "WMS=running" );

        // extract a WFS and a WCS from the WMS, and overwrite the WMS's local copies with them
        File types = new File( server.webapps, "myWMS/WEB-INF/conf/wms/featuretypes" );
        types.mkdirs();
        Files.copy( new File( DATA, "roads.xsd" ).toPath(), new File( types, "roads.xsd" ).toPath() );
        ok( send( null, "REQUEST", "ExtractLocalWFS", "SESSION", admin, "NAME", "myWMS", "WFSNAME", "extWFS" ) );
        assertTrue( new File( server.webapps, "extWFS/WEB-INF/conf/wfs/featuretypes/roads.xsd" ).exists() );
        waitFor( admin, "extWFS", "WFS=running" );
        ok( send( null, "REQUEST", "ExtractLocalWCS", "SESSION", admin, "NAME", "myWMS", "WCSNAME", "extWCS" ) );
        waitFor( admin, "extWCS", "WCS=running" );
        // Extracting from a service that is not a WMS is refused with a message naming WMS.
        refused( send( null, "REQUEST", "ExtractLocalWFS", "SESSION", admin, "NAME", "myWFS", "WFSNAME", "e2" ),
                 "WMS" );

        // rivers.xsd exists only in myWFS. After the overwrite, the WMS's featuretypes directory
        // must contain rivers.xsd and no longer roads.xsd, so it is replaced, not merged.
        File newType = new File( server.webapps, "myWFS/WEB-INF/conf/wfs/featuretypes/rivers.xsd" );
        newType.getParentFile().mkdirs();
        Files.copy( new File( DATA, "roads.xsd" ).toPath(), newType.toPath() );
        ok( send( null, "REQUEST", "OverwriteLocalWFS", "SESSION", admin, "NAME", "myWMS", "WFSNAME", "myWFS" ) );
        assertTrue( new File( types, "rivers.xsd" ).exists() );
        assertFalse( new File( types, "roads.xsd" ).exists() );
        // After the overwrite, the WMS's LOCALWFS capabilities file has the same text as myWFS's
        // configuration. The WCS check below works the same way with LOCALWCS.
        assertEquals( new String( Files.readAllBytes( new File( server.webapps,
                                                                "myWFS/WEB-INF/conf/wfs/wfs_configuration.xml" ).toPath() ) ),
                      new String( Files.readAllBytes( new File( server.webapps,
                                                                "myWMS/WEB-INF/conf/wms/LOCALWFS_capabilities.xml" ).toPath() ) ) );
        ok( send( null, "REQUEST", "OverwriteLocalWCS", "SESSION", admin, "NAME", "myWMS", "WCSNAME", "myWCS" ) );
        assertEquals( new String( Files.readAllBytes( new File( server.webapps,
                                                                "myWCS/WEB-INF/conf/wcs/wcs_configuration.xml" ).toPath() ) ),
                      new String( Files.readAllBytes( new File( server.webapps,
                                                                "myWMS/WEB-INF/conf/wms/LOCALWCS_capabilities.xml" ).toPath() ) ) );

        // a user without the right to add and remove services
        ok( send( null, "REQUEST", "AddUser", "SESSION", admin, "NAME", "bob", "PASSWORD", "pw", "SERVICES",
                  "myWFS" ) );
        String bob = ok( login( "bob", "pw" ) ).text().split( "\n" )[0].trim();
        assertEquals( "WFS=running", myServices( bob ).get( "myWFS" ) );
        refused( send( null, "REQUEST", "CreateService", "SESSION", bob, "NAME", "b", "TYPE", "WMS", "URL", url ),
                 "not allowed" );
        refused( send( null, "REQUEST", "RemoveService", "SESSION", bob, "NAME", "myWFS" ), "not allowed" );
        // bob is also refused the configuration of a service that is not his.
        refused( send( null, "REQUEST", "GetConfiguration", "SESSION", bob, "NAME", "myWMS" ), "not allowed" );

        ok( send( null, "REQUEST", "RemoveService", "SESSION", admin, "NAME", "extWCS" ) );
        assertFalse( new File( server.webapps, "extWCS" ).exists() );
        assertFalse( myServices( admin ).containsKey( "extWCS" ) );
        refused( send( null, "REQUEST", "RemoveService", "SESSION", admin, "NAME", "extWCS" ), "does not exist" );
        // The server's services file lists each service as name and type; the removed extWCS must
        // be gone from it.
        String services = new String( Files.readAllBytes( server.services.toPath() ) );
        assertTrue( services.contains( "myWFS WFS" ) && !services.contains( "extWCS" ) );
    }

    @Test
    public void users()
                            throws Exception {
        ok( send( null, "REQUEST", "AddUser", "SESSION", admin, "NAME", "carl", "PASSWORD", "one", "CANADDREMOVE",
                  "true" ) );
        refused( send( null, "REQUEST", "AddUser", "SESSION", admin, "NAME", "carl", "PASSWORD", "x" ), "exists" );
        assertTrue( ok( send( null, "REQUEST", "GetUsers", "SESSION", admin ) ).text().contains( "carl true" ) );
        String carl = ok( login( "carl", "one" ) ).text().split( "\n" )[0].trim();
        // Requests for the administrator are refused for an ordinary user with a message
        // containing "administrator".
        refused( send( null, "REQUEST", "GetUsers", "SESSION", carl ), "administrator" );
        refused( send( null, "REQUEST", "GetServices", "SESSION", carl ), "administrator" );
        refused( send( null, "REQUEST", "AddUser", "SESSION", carl, "NAME", "x", "PASSWORD", "x" ), "administrator" );
        refused( send( null, "REQUEST", "ChangeUser", "SESSION", carl, "NAME", "admin", "PASSWORD", "x" ),
                 "not allowed" );
        // a user changes only their own password
        ok( send( null, "REQUEST", "ChangeUser", "SESSION", carl, "NAME", "carl", "PASSWORD", "two",
                  "CANADDREMOVE", "false" ) );
        refused( login( "carl", "one" ), "Invalid" );
        ok( login( "carl", "two" ) );
        assertTrue( ok( send( null, "REQUEST", "GetUsers", "SESSION", admin ) ).text().contains( "carl true" ) );
        // the admin changes everything
        ok( send( null, "REQUEST", "ChangeUser", "SESSION", admin, "NAME", "carl", "CANADDREMOVE", "false",
                  "SERVICES", "a,b" ) );
        assertTrue( ok( send( null, "REQUEST", "GetUsers", "SESSION", admin ) ).text().contains( "carl false a,b" ) );
        refused( send( null, "REQUEST", "ChangeUser", "SESSION", admin, "NAME", "nobody" ), "no such user" );
        ok( send( null, "REQUEST", "RemoveUser", "SESSION", admin, "NAME", "carl" ) );
        refused( login( "carl", "two" ), "Invalid" );
        ok( send( null, "REQUEST", "GetServices", "SESSION", admin ) );
        // DescribeEnvironment lists the configured database URLs; only the PostGIS one is set
        // here.
        String env = ok( send( null, "REQUEST", "DescribeEnvironment", "SESSION", admin ) ).text();
        assertTrue( env.contains( "postgisurl=jdbc:postgresql://localhost:5432/owsconfig" ) );
        assertFalse( env.contains( "oracleurl" ) );
    }

    @Test
    public void database()
                            throws Exception {
        // nanoTime makes the table name unique, so runs against the same database do not collide.
        String table = "roads" + System.nanoTime();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        for ( String ext : new String[] { "shp", "shx", "dbf" } ) {
            files.put( "roads." + ext, Files.readAllBytes( new File( DATA, "roads." + ext ).toPath() ) );
        }
        // The zip carries the shapefile parts plus roads.xsd under the entry name featuretype.xml.
        files.put( "featuretype.xml", Files.readAllBytes( new File( DATA, "roads.xsd" ).toPath() ) );
        ok( send( zip( files ), "REQUEST", "UploadShapefile", "SESSION", admin, "TABLE", table, "SRID",
                  "EPSG:4326", "TYPE", "postgis" ) );
        // Uploading into the same table again is refused with a message naming the table.
        refused( send( zip( files ), "REQUEST", "UploadShapefile", "SESSION", admin, "TABLE", table, "SRID",
                       "EPSG:4326", "TYPE", "postgis" ), table );
        // An unusable SRID, EPSG:x, is refused with "could not be imported"; the other uploads use
        // EPSG:4326 and 4326.
        refused( send( zip( files ), "REQUEST", "UploadShapefile", "SESSION", admin, "TABLE", table + "x", "SRID",
                       "EPSG:x", "TYPE", "postgis" ), "could not be imported" );
        // Without the .shp entry, the upload is refused with a message mentioning "shape".
        files.remove( "roads.shp" );
        refused( send( zip( files ), "REQUEST", "UploadShapefile", "SESSION", admin, "TABLE", table + "x", "SRID",
                       "4326", "TYPE", "postgis" ), "shape" );

        // Reads the imported table over JDBC to check values, geometry text and SRID row by row.
        // Ordered by id, there are exactly three rows: Main Street, Rhine Road, and a third that
        // is not inspected.
        Connection conn = DriverManager.getConnection( "jdbc:postgresql://localhost:5432/owsconfig", "owsconfig",
                                                       "owsconfig" );
        try {
            ResultSet rs = conn.createStatement().executeQuery( "SELECT name, lanes, width, ST_AsText(geom), "
                                                                + "ST_SRID(geom) FROM \"" + table
                                                                + "\" ORDER BY id" );
            assertTrue( rs.next() );
            assertEquals( "Main Street", rs.getString( 1 ) );
            assertEquals( 3, rs.getInt( 2 ) );
            assertEquals( 12.5, rs.getDouble( 3 ), 0 );
            assertEquals( "LINESTRING(7 50,7.1 50.1,7.2 50.05)", rs.getString( 4 ) );
            assertEquals( 4326, rs.getInt( 5 ) );
            assertTrue( rs.next() );
            assertEquals( "Rhine Road", rs.getString( 1 ) );
            assertTrue( rs.next() );
            assertFalse( rs.next() );
        } finally {
            conn.close();
        }

        assertTrue( ok( send( null, "REQUEST", "GetTables", "SESSION", admin, "TYPE", "postgis" ) ).text().contains(
                                                                                                                      table ) );
        // GetColumns lists name=type per line, the geometry column first as geometry=geom, then
        // the other columns in table order.
        assertEquals( "geometry=geom\nid=INTEGER\nname=VARCHAR\nlanes=INTEGER\nwidth=DOUBLE\n",
                      ok( send( null, "REQUEST", "GetColumns", "SESSION", admin, "TYPE", "postgis", "TABLE", table ) ).text() );
        assertEquals( "4326", ok( send( null, "REQUEST", "GetSRID", "SESSION", admin, "TYPE", "postgis", "TABLE",
                                        table ) ).text().trim() );
        // For an unknown table, GetSRID answers -1; the status is not checked.
        assertEquals( "-1", send( null, "REQUEST", "GetSRID", "SESSION", admin, "TYPE", "postgis", "TABLE",
                                  "nosuchtable" ).text().trim() );
    }

    @Test
    public void runRTB()
                            throws Exception {
        // A fresh temporary directory holds rootDir and the out directory the run must create.
        File dir = Files.createTempDirectory( "rtb" ).toFile();
        RTBParams params = new RTBParams();
        params.rootDir = dir.getPath();
        params.outDir = new File( dir, "out" ).getPath();
        params.baseName = "tiles";
        params.dbparams = new RTBParams.DBParams();
        params.dbparams.url = "jdbc:postgresql://localhost:5432/owsconfig";
        params.dbparams.user = "owsconfig";
        params.dbparams.password = "owsconfig";
        params.dbparams.table = "tiles";
        params.dbparams.dir = params.outDir;
        // The parameters are Java-serialized and Base64-encoded, and sent as the PARAMS value.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream( bos );
        out.writeObject( params );
        out.close();
        File log = new File( System.getProperty( "java.io.tmpdir" ), "rtbindex.log" );
        // The log's current length is recorded, then polled up to 100 times at 200 ms until it
        // grows, showing that the run wrote to it.
        long before = log.length();
        ok( send( null, "REQUEST", "RunRTB", "SESSION", admin, "PARAMS", Base64.encodeBase64String( bos.toByteArray() ) ) );
        for ( int i = 0; i < 100 && log.length() == before; ++i ) {
            Thread.sleep( 200 );
        }
        assertTrue( new File( params.outDir ).isDirectory() );
        assertTrue( new String( Files.readAllBytes( log.toPath() ) ).contains( "tiles of " + params.outDir ) );
        // A missing PARAMS is refused. So is a serialized object of another class, here a Date.
        refused( send( null, "REQUEST", "RunRTB", "SESSION", admin ), "PARAMS" );
        bos.reset();
        out = new ObjectOutputStream( bos );
        out.writeObject( new java.util.Date() );
        out.close();
        refused( send( null, "REQUEST", "RunRTB", "SESSION", admin, "PARAMS", Base64.encodeBase64String( bos.toByteArray() ) ),
                 "PARAMS" );
    }

    /**
     * Writes one entry per map key, in the map's iteration order. close finishes the archive
     * before its bytes are taken.
     */
    static byte[] zip( Map<String, byte[]> files )
                            throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream( bos );
        for ( Map.Entry<String, byte[]> e : files.entrySet() ) {
            out.putNextEntry( new ZipEntry( e.getKey() ) );
            out.write( e.getValue() );
        }
        out.close();
        return bos.toByteArray();
    }

    /**
     * getNextEntry moves to each entry in turn. The inner loop reads 8192-byte chunks until read
     * returns -1 at the end of that entry. A repeated name keeps only its last entry's bytes.
     */
    static Map<String, byte[]> unzip( byte[] zip )
                            throws Exception {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip ) );
        ZipEntry e;
        while ( ( e = in.getNextEntry() ) != null ) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bs = new byte[8192];
            int i;
            while ( ( i = in.read( bs ) ) != -1 ) {
                bos.write( bs, 0, i );
            }
            files.put( e.getName(), bos.toByteArray() );
        }
        return files;
    }
}
