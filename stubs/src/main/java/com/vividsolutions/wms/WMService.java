// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.wms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** A WMS at a base address; initialize() fetches its capabilities document. */
public class WMService {

    private final String serverUrl;

    private final String version;

    public WMService( String serverUrl, String version ) {
        this.serverUrl = serverUrl;
        this.version = version;
    }

    /** Fetches the capabilities; an HTTP error, an answer that is not XML or an exception report throws. */
    public void initialize()
                            throws IOException {
        String separator = serverUrl.endsWith( "?" ) || serverUrl.endsWith( "&" ) ? ""
                                                                                 : serverUrl.contains( "?" ) ? "&"
                                                                                                            : "?";
        URL url = new URL( serverUrl + separator + "SERVICE=WMS&VERSION=" + version + "&REQUEST=GetCapabilities" );
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout( 30000 );
        connection.setReadTimeout( 60000 );
        if ( connection instanceof HttpURLConnection ) {
            int code = ( (HttpURLConnection) connection ).getResponseCode();
            if ( code != HttpURLConnection.HTTP_OK ) {
                throw new IOException( "GetCapabilities at " + url + " answered HTTP " + code );
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( InputStream in = connection.getInputStream() ) {
            byte[] buffer = new byte[8192];
            for ( int n; ( n = in.read( buffer ) ) > 0; ) {
                bytes.write( buffer, 0, n );
            }
        }
        String answer = bytes.toString( "UTF-8" );
        if ( !answer.trim().startsWith( "<" ) || answer.contains( "ExceptionReport" ) ) {
            throw new IOException( "GetCapabilities at " + url + " failed: "
                                   + answer.substring( 0, Math.min( answer.length(), 500 ) ) );
        }
    }
}
