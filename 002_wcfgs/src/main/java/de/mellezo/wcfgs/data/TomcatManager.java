package de.mellezo.wcfgs.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.deegree.framework.util.Pair;

/**
 * Static helpers for the Tomcat manager text interface. Every request sends the given credentials
 * for any host and realm.
 */
public class TomcatManager {

    /**
     * @param address
     * @param user
     * @param pass
     * @return a list of pairs with names of services as first and status of services as second element
     * @throws IOException
     */
    public static LinkedList<Pair<String, String>> getServices( String address, String user, String pass )
                            throws IOException {
        String url = address.substring( 0, address.indexOf( "manager" ) + 7 );
        url += "/list";

        LinkedList<Pair<String, String>> services = new LinkedList<Pair<String, String>>();
        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod( url );
        get.setDoAuthentication( true );
        client.getState().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( user, pass ) );
        // A non-200 answer becomes an IOException carrying the status line, so callers never get a
        // partial list.
        if ( client.executeMethod( get ) != HttpStatus.SC_OK ) {
            throw new IOException( get.getStatusLine().toString() );
        }

        BufferedReader in = new BufferedReader( new InputStreamReader( get.getResponseBodyAsStream() ) );
        in.readLine();// skip the status line
        String line;
        while ( ( line = in.readLine() ) != null ) {
            // Each remaining line is colon-separated with the context path first. The leading
            // character is dropped, so "/foo:running:0:foo" gives ("foo", "running").
            String[] ss = line.split( ":" );
            services.add( new Pair<String, String>( ss[0].substring( 1 ), ss[1] ) );
        }
        in.close();
        return services;
    }

    /**
     * @param address
     * @param user
     * @param pass
     * @return a map in the form name/status
     * @throws IOException
     */
    public static TreeMap<String, String> getServicesState( String address, String user, String pass )
                            throws IOException {
        // Sorted by name; if a name appears twice, the last status wins.
        TreeMap<String, String> map = new TreeMap<String, String>();
        for ( Pair<String, String> p : getServices( address, user, pass ) ) {
            map.put( p.first, p.second );
        }
        return map;
    }

    /**
     * @param address
     * @param user
     * @param pass
     * @return a list of the names of the started services
     * @throws IOException
     */
    public static TreeSet<String> getServiceNames( String address, String user, String pass )
                            throws IOException {
        // Holds every listed application, whatever its state.
        TreeSet<String> set = new TreeSet<String>();
        for ( Pair<String, String> p : getServices( address, user, pass ) ) {
            set.add( p.first );
        }

        return set;
    }

    /**
     * @param address
     * @param user
     * @param pass
     * @param name
     *            name of service which reacts to the action.
     * @param action
     * @return if the request was successful.
     * @throws IOException
     */
    public static boolean manageService( String address, String user, String pass, String name, Action action )
                            throws IOException {
        String url = address.substring( 0, address.indexOf( "manager" ) + 7 );
        // The enum constant name is the manager command, so start on "foo" gives
        // ".../manager/start?path=/foo".
        url += "/" + action + "?path=/" + name;

        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod( url );
        get.setDoAuthentication( true );
        client.getState().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( user, pass ) );
        // The HTTP status is not checked. Success is judged only by whether the body starts with
        // "ok", in any case.
        client.executeMethod( get );

        return get.getResponseBodyAsString().toLowerCase().startsWith( "ok" );
    }

    /**
     * The lowercase constant names are used verbatim as path segments in the manager URL.
     */
    public static enum Action {
        start, stop, reload
    }
}
