// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class StringTools {

    public static String arrayToString( String[] values, char delimiter ) {
        return listToString( Arrays.asList( values ), delimiter );
    }

    public static String listToString( List<?> values, char delimiter ) {
        StringBuilder sb = new StringBuilder();
        for ( Object v : values ) {
            sb.append( v ).append( delimiter );
        }
        return values.isEmpty() ? "" : sb.substring( 0, sb.length() - 1 );
    }

    /**
     * Splits at any of the delimiter characters; empty tokens are dropped. The list can be changed.
     */
    public static List<String> toList( String value, String delimiters, boolean removeDoubles ) {
        List<String> list = new ArrayList<String>();
        StringTokenizer tok = new StringTokenizer( value, delimiters );
        while ( tok.hasMoreTokens() ) {
            String s = tok.nextToken();
            if ( !removeDoubles || !list.contains( s ) ) {
                list.add( s );
            }
        }
        return list;
    }
}
