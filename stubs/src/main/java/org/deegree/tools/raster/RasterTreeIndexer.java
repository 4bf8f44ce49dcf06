// Stand-in for the raster tree builder's database index tool, an outside command-line tool that no registry
// serves: it checks its arguments and the tile directory and reports what it would index. It writes no index.
package org.deegree.tools.raster;

import java.io.File;
import java.util.Map;

public class RasterTreeIndexer {

    public static void main( String[] args ) {
        Map<String, String> params = Arguments.parse( args, "-dir", "-url", "-user", "-password", "-table" );
        File dir = new File( params.get( "-dir" ) );
        if ( !dir.isDirectory() ) {
            Arguments.fail( "No such tile directory: " + dir );
        }
        System.out.println( "Raster tree index tool (stand-in): tiles of " + dir + " into table "
                            + params.get( "-table" ) + " of " + params.get( "-url" ) + " as " + params.get( "-user" ) );
    }
}
