package de.mellezo.deejump.owsconfig.tools;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.deegree.framework.util.StringTools;

/**
 * The client of the configuration servlet: one method per request. The <code>...GUI</code> methods tell the user
 * about an error in a message box and answer false or null.
 */
public class CfgServiceClient {

    /** the address of the configuration servlet */
    public String server;

    /** the session of the login */
    public String session;

    /** the types of the user's services, by name */
    public Map<String, String> services = new TreeMap<String, String>();

    /** the states of the user's services, by name */
    public Map<String, String> states = new TreeMap<String, String>();

    public String postgisurl, postgisuser, postgispass, oracleurl, oracleuser, oraclepass;

    private HttpClient client = new HttpClient();

    /**
     * @param body
     *            sent as POST body (a zip) if not null
     * @param request
     * @param params
     *            names and values; a null value leaves the parameter out
     * @return the answer
     * @throws IOException
     *             with the message of the servlet's error answer
     */
    private byte[] send( byte[] body, String request, String... params )
                            throws IOException {
        // Every parameter goes into the query string, REQUEST first and SESSION only once a login
        // has set it, even when a body is posted.
        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        pairs.add( new NameValuePair( "REQUEST", request ) );
        if ( session != null ) {
            pairs.add( new NameValuePair( "SESSION", session ) );
        }
        // params must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for ( int i = 0; i < params.length; i += 2 ) {
            // A null value drops the pair, which is how updateUserGUI keeps a user's settings
            // unchanged.
            if ( params[i + 1] != null ) {
                pairs.add( new NameValuePair( params[i], params[i + 1] ) );
            }
        }
        // GET by default; POST only when there is a zip to carry.
        HttpMethodBase method = new GetMethod( server );
        if ( body != null ) {
            method = new PostMethod( server );
            ( (PostMethod) method ).setRequestEntity( new ByteArrayRequestEntity( body, "application/zip" ) );
        }
        method.setQueryString( pairs.toArray( new NameValuePair[pairs.size()] ) );
        try {
            int status = client.executeMethod( method );
            byte[] answer = method.getResponseBody();
            // An absent body becomes empty bytes, so message() falls back to the status line
            // instead of failing on null.
            answer = answer == null ? new byte[0] : answer;
            if ( status != HttpStatus.SC_OK ) {
                throw new HttpException( message( answer, method.getStatusLine().toString() ) );
            }
            return answer;
        } finally {
            // Runs after the body was read, on success and on error alike, so the shared client
            // gets its connection back.
            method.releaseConnection();
        }
    }

    /**
     * @return the text of a ServiceExceptionReport, or the status line if the answer is none
     */
    private static String message( byte[] answer, String status ) {
        // Any parse failure, including an empty or non-XML answer, yields the status line instead.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return builder.parse( new ByteArrayInputStream( answer ) ).getDocumentElement().getTextContent().trim();
        } catch ( Exception e ) {
            return status;
        }
    }

    private static void showError( IOException e ) {
        JOptionPane.showMessageDialog( null, e.getLocalizedMessage(), I18N.get( "General.error" ),
                                       JOptionPane.ERROR_MESSAGE );
    }

    private byte[] sendGUI( String request, String... params ) {
        try {
            return send( null, request, params );
        } catch ( IOException e ) {
            showError( e );
            return null;
        }
    }

    /**
     * @return the non-empty lines of the answer, or null after an error
     */
    private List<String> linesGUI( String request, String... params ) {
        byte[] answer = sendGUI( request, params );
        if ( answer == null ) {
            return null;
        }
        List<String> lines = new LinkedList<String>();
        // Both \n and \r\n endings are accepted; lines are trimmed and blank ones dropped.
        for ( String line : new String( answer, UTF_8 ).split( "\r?\n" ) ) {
            if ( !line.trim().isEmpty() ) {
                lines.add( line.trim() );
            }
        }
        return lines;
    }

    private String textGUI( String request, String... params ) {
        byte[] answer = sendGUI( request, params );
        return answer == null ? null : new String( answer, UTF_8 ).trim();
    }

    /** fills services and states from name=type=state lines */
    private boolean readServices( List<String> lines ) {
        // After a failed request the maps keep their earlier contents.
        if ( lines == null ) {
            return false;
        }
        services.clear();
        states.clear();
        for ( String line : lines ) {
            // Each line needs at least two '=' or ss[1]/ss[2] throw; parts beyond the third are
            // ignored.
            String[] ss = line.split( "=" );
            services.put( ss[0], ss[1] );
            states.put( ss[0], ss[2] );
        }
        return true;
    }

    /**
     * Opens a session and reads the user's services.
     * 
     * @param server
     * @param user
     * @param password
     * @return true on success
     */
    public boolean loginGUI( String server, String user, String password ) {
        this.server = server;
        // Cleared first, so the Login request carries no session of an earlier login and a failed
        // login leaves none.
        session = null;
        List<String> lines = linesGUI( "Login", "USER", user, "PASSWORD", password );
        if ( lines == null ) {
            return false;
        }
        // The first line of the answer is the session and the rest are service lines, so the
        // answer must hold at least one non-empty line.
        session = lines.remove( 0 );
        return readServices( lines );
    }

    /** @return true, if services and states were read anew */
    public boolean getMyServicesGUI() {
        return readServices( linesGUI( "GetMyServices" ) );
    }

    /**
     * @param name
     * @return a new temporary folder holding the service's configuration
     * @throws IOException
     */
    public File getConfiguration( String name )
                            throws IOException {
        byte[] zip = send( null, "GetConfiguration", "NAME", name );
        // createTempFile only reserves a unique name; the file is replaced by a folder of that
        // name.
        File dir = File.createTempFile( "cfg", "" );
        dir.delete();
        dir.mkdir();
        GuiUtils.unzipTo( new ZipInputStream( new ByteArrayInputStream( zip ) ), dir, true );
        return dir;
    }

    /** @return the folder of {@link #getConfiguration(String)}, or null */
    public File getConfigurationGUI( String name ) {
        try {
            return getConfiguration( name );
        } catch ( IOException e ) {
            showError( e );
            return null;
        }
    }

    /**
     * Uploads the contents of the folder as the service's configuration.
     * 
     * @param name
     * @param folder
     * @return true on success
     */
    public boolean putConfigurationGUI( String name, File folder ) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream( bos );
            GuiUtils.putFiles( out, folder );
            // Closing writes the zip's central directory; the bytes are complete only after this.
            out.close();
            send( bos.toByteArray(), "PutConfiguration", "NAME", name );
            return true;
        } catch ( IOException e ) {
            showError( e );
            return false;
        }
    }

    /** @return the address of the service, or null */
    public String describeServiceGUI( String name ) {
        return textGUI( "DescribeService", "NAME", name );
    }

    /** @return the name of the service at that address, "" if there is none or the request failed */
    public String findServiceGUI( String url ) {
        String name = textGUI( "FindService", "URL", url );
        // A missing service and a failed request both give "", after the error has been shown.
        return name == null ? "" : name;
    }

    /** @return true, if the database settings of the server were read into the postgis and oracle fields */
    public boolean describeEnvironmentGUI() {
        List<String> lines = linesGUI( "DescribeEnvironment" );
        if ( lines == null ) {
            return false;
        }
        for ( String line : lines ) {
            // Split at the first '=', so values may contain '='; a line without '=' throws
            // StringIndexOutOfBoundsException.
            String key = line.substring( 0, line.indexOf( '=' ) ), value = line.substring( line.indexOf( '=' ) + 1 );
            // Unknown keys are ignored, and keys absent from the answer leave their field as it
            // was.
            postgisurl = key.equals( "postgisurl" ) ? value : postgisurl;
            postgisuser = key.equals( "postgisuser" ) ? value : postgisuser;
            postgispass = key.equals( "postgispass" ) ? value : postgispass;
            oracleurl = key.equals( "oracleurl" ) ? value : oracleurl;
            oracleuser = key.equals( "oracleuser" ) ? value : oracleuser;
            oraclepass = key.equals( "oraclepass" ) ? value : oraclepass;
        }
        return true;
    }

    private static void put( ZipOutputStream out, File file, String name )
                            throws IOException {
        // putNextEntry closes the previous entry, so entries need no explicit close.
        out.putNextEntry( new ZipEntry( name ) );
        Files.copy( file.toPath(), out );
    }

    /**
     * Imports a shapefile into the server's database.
     * 
     * @param type
     *            0 PostGIS, 1 Oracle
     * @param shapeFile
     *            the .shp file (the .shx and .dbf beside it go too)
     * @param srid
     * @param table
     * @param featureType
     *            the schema of the table
     * @return true on success
     */
    public boolean uploadShapefileGUI( int type, String shapeFile, String srid, String table, File featureType ) {
        // Drops the last four characters, the ".shp": "roads.shp" gives "roads", then "roads.shx"
        // and "roads.dbf".
        String base = shapeFile.substring( 0, shapeFile.length() - 4 );
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream( bos );
            for ( String ext : new String[] { ".shp", ".shx", ".dbf" } ) {
                // Entries are named by bare file name, without the local folder.
                put( out, new File( base + ext ), new File( base + ext ).getName() );
            }
            put( out, featureType, "featuretype.xml" );
            out.close();
            send( bos.toByteArray(), "UploadShapefile", "TABLE", table, "SRID", srid, "TYPE",
                  type == 0 ? "postgis" : "oracle" );
            return true;
        } catch ( IOException e ) {
            showError( e );
            return false;
        }
    }

    /** Starts the raster tree builder on the server. */
    public boolean runRTBGUI( RTBParams params ) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The parameters travel as a serialized Java object in Base64 in the query string, so
            // the server needs a compatible RTBParams class.
            ObjectOutputStream out = new ObjectOutputStream( bos );
            out.writeObject( params );
            // Closed before toByteArray so the serialized bytes are flushed.
            out.close();
            send( null, "RunRTB", "PARAMS", Base64.encodeBase64String( bos.toByteArray() ) );
            return true;
        } catch ( IOException e ) {
            showError( e );
            return false;
        }
    }

    /**
     * @param name
     * @param type
     *            WMS, WFS or WCS
     * @param address
     *            the base address of the server the service runs on
     * @return true on success
     */
    public boolean createServiceGUI( String name, String type, String address ) {
        // Success means a 200 status; the answer's content is ignored.
        return sendGUI( "CreateService", "NAME", name, "TYPE", type, "URL", address ) != null;
    }

    /** Removes a service. */
    public boolean removeGUI( String name ) {
        return sendGUI( "RemoveService", "NAME", name ) != null;
    }

    /** Starts a service. */
    public boolean startServiceGUI( String name ) {
        return sendGUI( "StartService", "NAME", name ) != null;
    }

    /** Stops a service. */
    public boolean stopServiceGUI( String name ) {
        return sendGUI( "StopService", "NAME", name ) != null;
    }

    /** Reloads a service. */
    public boolean restartServiceGUI( String name ) {
        return sendGUI( "RestartService", "NAME", name ) != null;
    }

    /** Creates a WFS from the local WFS of a WMS. */
    public boolean extractWFSGUI( String name, String wfsname ) {
        return sendGUI( "ExtractLocalWFS", "NAME", name, "WFSNAME", wfsname ) != null;
    }

    /** Creates a WCS from the local WCS of a WMS. */
    public boolean extractWCSGUI( String name, String wcsname ) {
        return sendGUI( "ExtractLocalWCS", "NAME", name, "WCSNAME", wcsname ) != null;
    }

    /** Replaces the local WFS of a WMS by a WFS. */
    public boolean overwriteLocalWFSGUI( String name, String wfsname ) {
        return sendGUI( "OverwriteLocalWFS", "NAME", name, "WFSNAME", wfsname ) != null;
    }

    /** Replaces the local WCS of a WMS by a WCS. */
    public boolean overwriteLocalWCSGUI( String name, String wcsname ) {
        return sendGUI( "OverwriteLocalWCS", "NAME", name, "WCSNAME", wcsname ) != null;
    }

    /** @return the users as "name canAddRemove service,service" lines, or null */
    public List<String> getUsersGUI() {
        return linesGUI( "GetUsers" );
    }

    /** @return the names of all services, or null */
    public List<String> getServicesGUI() {
        return linesGUI( "GetServices" );
    }

    /** Adds a user. */
    public boolean addUserGUI( String name, String password, boolean canAddRemove, List<String> services ) {
        // canAddRemove is sent as "true" or "false" and the services as one comma-separated value.
        return sendGUI( "AddUser", "NAME", name, "PASSWORD", password, "CANADDREMOVE", "" + canAddRemove,
                        "SERVICES", StringTools.listToString( services, ',' ) ) != null;
    }

    /** Changes a user; null values are kept as they are. */
    public boolean updateUserGUI( String name, String password, Boolean canAddRemove, List<String> services ) {
        // Null arguments leave their parameter out of the request.
        return sendGUI( "ChangeUser", "NAME", name, "PASSWORD", password, "CANADDREMOVE",
                        canAddRemove == null ? null : canAddRemove.toString(), "SERVICES",
                        services == null ? null : StringTools.listToString( services, ',' ) ) != null;
    }

    /** Removes a user. */
    public boolean removeUserGUI( String name ) {
        return sendGUI( "RemoveUser", "NAME", name ) != null;
    }
}
