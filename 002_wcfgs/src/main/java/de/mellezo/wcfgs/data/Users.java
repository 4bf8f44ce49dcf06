package de.mellezo.wcfgs.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.deegree.framework.util.StringTools;

/**
 * User database kept in a text file, one user per line, keyed by name.
 */
public class Users {

    /**
     * the user database
     */
    public Map<String, User> users = new HashMap<String, User>();

    /**
     * @param file
     * @throws IOException
     */
    public Users( File file )
                     throws IOException {
        BufferedReader in = new BufferedReader( new FileReader( file ) );
        // Blank lines are skipped. Every other line needs at least three tokens. A later line with
        // an existing name replaces the earlier entry.
        while ( in.ready() ) {
            String s = in.readLine();
            if ( s.trim().equals( "" ) ) {
                continue;
            }
            User user = new User( s );
            users.put( user.name, user );
        }
        in.close();
    }

    /**
     * @param file
     * @throws IOException
     */
    public void write( File file )
                            throws IOException {
        PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter( file ) ) );
        for ( User u : users.values() ) {
            // The field order matches what User(String) reads back: name, pass, flag, then the
            // comma-joined service names.
            out.println( u.name + " " + u.pass + " " + u.canAddRemove + " "
                         + StringTools.listToString( u.services, ',' ) );
        }
        out.close();
    }

    public static class User {

        /**
         * the user name that identifies a user consistently
         */
        public String name;

        /**
         * the password as stored in the user file
         */
        public String pass;

        /**
         * true, if the user can add and remove services
         */
        public boolean canAddRemove;

        /**
         * a list with the names of the allowed services
         */
        public List<String> services;

        /**
         * @param name
         * @param pass
         * @param canAddRemove
         * @param services
         */
        public User( String name, String pass, boolean canAddRemove, List<String> services ) {
            this.name = name;
            this.pass = pass;
            this.canAddRemove = canAddRemove;
            this.services = services;
        }

        /**
         * @param line
         */
        public User( String line ) {
            StringTokenizer tok = new StringTokenizer( line );
            name = tok.nextToken();
            pass = tok.nextToken();
            // Any value other than "true", in any case, reads as false.
            canAddRemove = tok.nextToken().equalsIgnoreCase( "true" );
            // The service list is optional and becomes an empty list when absent. Names in it can
            // contain neither commas nor whitespace.
            if ( tok.hasMoreTokens() ) {
                services = StringTools.toList( tok.nextToken(), ",", true );
            } else {
                services = new ArrayList<String>();
            }
        }
    }
}
