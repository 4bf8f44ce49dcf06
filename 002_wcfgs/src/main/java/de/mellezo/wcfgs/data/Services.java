/*
 * Loads a registry of services from a text file with one whitespace-separated record per line,
 * keeps the records in a map keyed by name that callers edit directly, and writes the map back in
 * the same field order. Service parses or builds one record: name, type, target directory, context
 * path and base URL.
 */
package de.mellezo.wcfgs.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Services {

    /**
     * Service kinds; write prints the constant name, and Service(String) matches it
     * case-insensitively, so a written file parses back.
     */
    public static enum Type {
        WFS, WMS, WCS, OTH
    }

    /**
     * Keyed by service name, so a later line with the same name replaces an earlier one.
     */
    public Map<String, Service> services = new HashMap<String, Service>();

    /**
     * @param file
     * @throws IOException
     */
    public Services( File file )
                            throws IOException {
        BufferedReader in = new BufferedReader( new FileReader( file ) );
        // Blank or whitespace-only lines are skipped; any other line must hold all five tokens, or
        // Service(String) throws NoSuchElementException.
        while ( in.ready() ) {
            String s = in.readLine();
            if ( s.trim().equals( "" ) ) {
                continue;
            }
            Service service = new Service( s );
            services.put( service.name, service );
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
        for ( Service s : services.values() ) {
            // The field order here must match the parse order in Service(String); a field
            // containing whitespace would split into extra tokens when read back.
            out.println( s.name + " " + s.type + " " + s.base + " " + s.context + " " + s.url );
        }
        out.close();
    }

    public static class Service {

        public String name;

        public String context;

        /**
         * http://...
         */
        public String url;

        /**
         * WMS, WFS, WCS or OTH
         */
        public Type type;

        /**
         * target directory
         */
        public File base;

        /**
         * @param s
         */
        public Service( String s ) {
            StringTokenizer tok = new StringTokenizer( s );
            name = tok.nextToken();
            String t = tok.nextToken();
            // A type token other than wms, wfs, wcs or oth matches none of these checks and leaves
            // type null.
            if ( t.equalsIgnoreCase( "wms" ) ) {
                type = Type.WMS;
            }
            if ( t.equalsIgnoreCase( "wfs" ) ) {
                type = Type.WFS;
            }
            if ( t.equalsIgnoreCase( "wcs" ) ) {
                type = Type.WCS;
            }
            if ( t.equalsIgnoreCase( "oth" ) ) {
                type = Type.OTH;
            }
            base = new File( tok.nextToken() );
            context = tok.nextToken();
            url = tok.nextToken();
        }

        /**
         * @param name
         * @param type
         * @param base
         * @param context
         * @param url
         */
        public Service( String name, Type type, File base, String context, String url ) {
            this.name = name;
            this.type = type;
            this.base = base;
            this.context = context;
            this.url = url;
        }
    }
}
