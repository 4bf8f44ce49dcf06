// Part of the stand-ins for the raster tree builder's command-line tools: their argument parsing.
package org.deegree.tools.raster;

import java.util.HashMap;
import java.util.Map;

class Arguments {

    static Map<String, String> parse( String[] args, String... required ) {
        Map<String, String> map = new HashMap<String, String>();
        for ( int i = 0; i < args.length; ++i ) {
            if ( args[i].startsWith( "-" ) && i + 1 < args.length && !args[i + 1].startsWith( "-" ) ) {
                map.put( args[i], args[++i] );
            } else {
                map.put( args[i], "true" );
            }
        }
        for ( String r : required ) {
            if ( map.get( r ) == null || map.get( r ).equals( "true" ) ) {
                fail( "Missing argument " + r );
            }
        }
        return map;
    }

    static void fail( String message ) {
        System.out.println( message );
        System.exit( 1 );
    }
}
