// Stand-in for the raster tree builder, an outside command-line tool that no registry serves: it checks its
// arguments, creates the output directory and reports what it would build. It builds no tiles.
package org.deegree.tools.raster;

import java.io.File;
import java.util.Map;

public class RasterTreeBuilder {

    public static void main( String[] args ) {
        Map<String, String> params = Arguments.parse( args, "-outDir", "-baseName", "-rootDir", "-outputFormat",
                                                      "-srs", "-worldFileType", "-interpolation", "-maxTileSize",
                                                      "-noOfLevel", "-bitDepth", "-quality" );
        File in = new File( params.get( "-rootDir" ) );
        String[] images = in.list();
        if ( images == null ) {
            Arguments.fail( "No such input directory: " + in );
        }
        for ( String n : new String[] { "-maxTileSize", "-noOfLevel", "-bitDepth", "-quality" } ) {
            try {
                Double.parseDouble( params.get( n ) );
            } catch ( NumberFormatException e ) {
                Arguments.fail( n + " must be a number: " + params.get( n ) );
            }
        }
        File out = new File( params.get( "-outDir" ) );
        if ( !out.isDirectory() && !out.mkdirs() ) {
            Arguments.fail( "Could not create the output directory " + out );
        }
        System.out.println( "Raster tree builder (stand-in): " + images.length + " files in " + in + ", "
                            + params.get( "-noOfLevel" ) + " levels of " + params.get( "-outputFormat" )
                            + " tiles named " + params.get( "-baseName" ) + " in " + out + ", SRS "
                            + params.get( "-srs" ) + ", interpolation " + params.get( "-interpolation" ) );
    }
}
