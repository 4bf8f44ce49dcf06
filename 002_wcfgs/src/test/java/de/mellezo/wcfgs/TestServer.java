/*
 * Embeds a Tomcat for the tests. The constructor lays out a temporary base directory and registers
 * both contexts, start() must follow before any request, and stop() ends the server. send() builds
 * a configuration-servlet request on top of the static request(), turning any non-200 status into
 * an IOException. createRoadsServices() chains several send() calls on one session, writes a
 * feature type into the WFS webapp folder and polls until both services report running.
 */
package de.mellezo.wcfgs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Tomcat as README's start sets it up, embedded for the tests: the manager's text protocol at /manager behind
 * BASIC auth, the webapps folder deployed automatically, and the configuration servlet at /cfg with its users and
 * services files and the service template that the build makes.
 */
public class TestServer {

    public final Tomcat tomcat = new Tomcat();

    public final int port;

    public final File base, webapps, users, services;

    public TestServer( String... initParams )
                            throws Exception {
        // Binding port 0 lets the OS pick a free port; it is closed again at once so that Tomcat
        // can bind it when start() runs.
        ServerSocket s = new ServerSocket( 0 );
        port = s.getLocalPort();
        s.close();
        base = Files.createTempDirectory( "tomcat" ).toFile();
        webapps = new File( base, "webapps" );
        File cfg = new File( base, "cfg/WEB-INF" );
        cfg.mkdirs();
        webapps.mkdirs();
        users = new File( cfg, "users.txt" );
        services = new File( cfg, "services.txt" );
        users.createNewFile();
        services.createNewFile();
        // The relative path requires that the working directory is the module folder and that the
        // build has already produced the template.
        Files.copy( new File( "target/cfg/WEB-INF/template.zip" ).toPath(), new File( cfg, "template.zip" ).toPath(),
                    StandardCopyOption.REPLACE_EXISTING );

        tomcat.setBaseDir( base.getPath() );
        tomcat.setPort( port );
        tomcat.getHost().setAppBase( webapps.getPath() );
        tomcat.getHost().setAutoDeploy( true );
        // Without HostConfig the host would deploy nothing from webapps; together with auto-deploy
        // it picks up webapps written after start.
        tomcat.getHost().addLifecycleListener( new HostConfig() );
        // The delay is in seconds, so the webapps folder is scanned every second and new service
        // webapps appear quickly.
        tomcat.getEngine().setBackgroundProcessorDelay( 1 );
        tomcat.addUser( "tomcat", "tomcat" );
        // The role matches the constraint added below, so tomcat/tomcat is the only login that
        // passes the manager's BASIC auth.
        tomcat.addRole( "tomcat", "manager-script" );

        Context manager = tomcat.addContext( "/manager", new File( base, "manager" ).getPath() );
        new File( base, "manager" ).mkdirs();
        // ManagerServlet is a container servlet and only gets access to the host when its context
        // is privileged.
        manager.setPrivileged( true );
        Tomcat.addServlet( manager, "manager", "org.apache.catalina.manager.ManagerServlet" );
        manager.addServletMappingDecoded( "/*", "manager" );
        SecurityConstraint constraint = new SecurityConstraint();
        SecurityCollection collection = new SecurityCollection();
        collection.addPatternDecoded( "/*" );
        constraint.addCollection( collection );
        constraint.addAuthRole( "manager-script" );
        manager.addConstraint( constraint );
        manager.addSecurityRole( "manager-script" );
        LoginConfig login = new LoginConfig();
        login.setAuthMethod( "BASIC" );
        manager.setLoginConfig( login );
        // addContext installs no ContextConfig, so the login config alone would put no
        // authenticator in place; this valve enforces the constraint.
        manager.getPipeline().addValve( new BasicAuthenticator() );

        Context context = tomcat.addContext( "/cfg", new File( base, "cfg" ).getPath() );
        Wrapper w = Tomcat.addServlet( context, "cfg", new CfgServlet() );
        // Name/value pairs: the file parameters are relative to the cfg context, baseurl is the
        // webapps folder, and tomcataddress is the manager reload URL that a context path gets
        // appended to.
        String[] params = { "users", "WEB-INF/users.txt", "services", "WEB-INF/services.txt", "template",
                           "WEB-INF/template.zip", "baseurl", webapps.getPath(), "tomcataddress",
                           "http://localhost:" + port + "/manager/reload?path=", "postgisaddress",
                           "jdbc:postgresql://localhost:5432/owsconfig", "postgisuser", "owsconfig",
                           "postgispassword", "owsconfig" };
        for ( int i = 0; i < params.length; i += 2 ) {
            w.addInitParameter( params[i], params[i + 1] );
        }
        // The caller's pairs go in after the defaults, so a repeated name replaces its default. An
        // odd count throws ArrayIndexOutOfBoundsException.
        for ( int i = 0; i < initParams.length; i += 2 ) {
            w.addInitParameter( initParams[i], initParams[i + 1] );
        }
        // The servlet is initialised during tomcat.start(), so bad init parameters show up there
        // and not at the first request.
        w.setLoadOnStartup( 1 );
        context.addServletMappingDecoded( "/*", "cfg" );
        // This creates the HTTP connector on the chosen port; without this call the server would
        // not listen.
        tomcat.getConnector();
    }

    public void start()
                            throws Exception {
        tomcat.start();
    }

    public String url() {
        return "http://localhost:" + port + "/cfg";
    }

    /**
     * @param body
     *            sent as POST body if not null
     * @param request
     * @param params
     *            names and values
     * @return the answer's text
     * @throws IOException
     *             if the answer is not OK
     */
    public String send( byte[] body, String request, String... params )
                            throws IOException {
        StringBuilder sb = new StringBuilder( url() + "?REQUEST=" + request );
        for ( int i = 0; i < params.length; i += 2 ) {
            sb.append( '&' ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], "UTF-8" ) );
        }
        Answer a = request( sb.toString(), body );
        // Any status other than 200 fails, including other 2xx and redirects, and the answer text
        // becomes the message.
        if ( a.status != 200 ) {
            throw new IOException( a.text() );
        }
        return a.text();
    }

    /**
     * Creates the running services suWMS and suWFS as admin (password secret); the WFS serves the roads of the test
     * data from a table of their own.
     * 
     * @throws Exception
     */
    public void createRoadsServices()
                            throws Exception {
        // The session id is taken from the first line of the Login answer.
        String session = send( null, "Login", "USER", "admin", "PASSWORD", "secret" ).split( "\n" )[0].trim();
        for ( String type : new String[] { "WMS", "WFS" } ) {
            send( null, "CreateService", "SESSION", session, "NAME", "su" + type, "TYPE", type, "URL",
                  "http://localhost:" + port );
        }
        // The test data lives in the sibling module, again relative to the working directory.
        File data = new File( "../001_deejump/src/test/resources/data" );
        // A time-based table name keeps each run from colliding with tables left in the database
        // by earlier runs.
        String table = "roads" + System.nanoTime();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream( zip );
        for ( String name : new String[] { "roads.shp", "roads.shx", "roads.dbf", "roads.xsd" } ) {
            // The schema goes into the zip under the name featuretype.xml; the shapefile parts
            // keep their names.
            out.putNextEntry( new ZipEntry( name.endsWith( "xsd" ) ? "featuretype.xml" : name ) );
            out.write( Files.readAllBytes( new File( data, name ).toPath() ) );
        }
        out.close();
        send( zip.toByteArray(), "UploadShapefile", "SESSION", session, "TABLE", table, "SRID", "EPSG:4326", "TYPE",
              "postgis" );
        // This writes into the suWFS webapp that CreateService made under webapps (the baseurl
        // parameter).
        File types = new File( webapps, "suWFS/WEB-INF/conf/wfs/featuretypes" );
        types.mkdirs();
        String xsd = new String( Files.readAllBytes( new File( data, "roads.xsd" ).toPath() ), "UTF-8" );
        // Each text ">roads<" between tags becomes the new table name, so the feature type points
        // at the uploaded table.
        Files.write( new File( types, "roads.xsd" ).toPath(), xsd.replace( ">roads<", ">" + table + "<" ).getBytes( "UTF-8" ) );
        // s starts empty, so the loop always sleeps and polls at least once, then polls every 200
        // ms until both services are listed as running.
        for ( String s = ""; !s.contains( "suWMS=WMS=running" ) || !s.contains( "suWFS=WFS=running" ); ) {
            Thread.sleep( 200 );
            s = send( null, "GetMyServices", "SESSION", session );
        }
    }

    public void stop()
                            throws Exception {
        tomcat.stop();
        // Tomcat's lifecycle needs stop before destroy; destroy releases the connector and the
        // other components.
        tomcat.destroy();
    }

    /**
     * An answer: status and body.
     */
    public static class Answer {
        public int status;

        public byte[] body;

        public String text() {
            // Decoded with the platform default charset.
            return new String( body );
        }
    }

    /**
     * @param url
     * @param body
     *            sent as POST body if not null
     * @return the answer
     * @throws IOException
     */
    public static Answer request( String url, byte[] body )
                            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
        // Only a body turns the request into a POST with a zip content type; without one the
        // connection makes a GET.
        if ( body != null ) {
            conn.setDoOutput( true );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type", "application/zip" );
            OutputStream out = conn.getOutputStream();
            out.write( body );
            out.close();
        }
        Answer a = new Answer();
        // Reading the status sends the request.
        a.status = conn.getResponseCode();
        // From 400 up the body is read from the error stream, which can be null; the check below
        // then leaves the body empty.
        InputStream in = a.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if ( in != null ) {
            byte[] bs = new byte[8192];
            int i;
            while ( ( i = in.read( bs ) ) != -1 ) {
                bos.write( bs, 0, i );
            }
            in.close();
        }
        a.body = bos.toByteArray();
        return a;
    }
}
