package de.mellezo.deejump.owsconfig.tools;

import de.mellezo.deejump.owsconfig.data.RTBParams;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the command lines of the raster tree builder and of its database index tool, and starts them.
 */
public class RTBInvoker {

    /**
     * the main class of the raster tree builder
     */
    public static final String RTB = "org.deegree.tools.raster.RasterTreeBuilder";

    /**
     * the main class of the database index tool
     */
    public static final String INDEXER = "org.deegree.tools.raster.RasterTreeIndexer";

    /**
     * Uses the java launcher of the running JRE. Only the location holding mainClass (its jar or
     * class folder) goes on the class path, so the tool must be loadable from there.
     */
    private static List<String> java( String mainClass ) {
        List<String> cmd = new LinkedList<String>();
        cmd.add( new File( new File( System.getProperty( "java.home" ), "bin" ), "java" ).getPath() );
        cmd.add( "-cp" );
        try {
            // The code source location is a URL; going through a URI and File turns it into a
            // platform path.
            cmd.add( new File( Class.forName( mainClass ).getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath() );
        } catch ( ClassNotFoundException e ) {
            throw new IllegalStateException( mainClass + " is not on the class path." );
        } catch ( URISyntaxException e ) {
            throw new IllegalStateException( e );
        }
        // The main class follows the class path, so every option added later is passed to the
        // tool, not to the JVM.
        cmd.add( mainClass );
        return cmd;
    }

    /**
     * @param params
     * @return the command line of the raster tree builder, a modifiable list
     * @throws IllegalStateException
     *             if the tool can't be found
     */
    public static List<String> getCommand( RTBParams params ) {
        // Every option is a name/value pair in this order, and the value must not be null. Numbers
        // are turned into text, e.g. maxTileSize 500 gives "-maxTileSize", "500".
        List<String> cmd = java( RTB );
        add( cmd, "-outDir", params.outDir );
        add( cmd, "-baseName", params.baseName );
        add( cmd, "-rootDir", params.rootDir );
        add( cmd, "-outputFormat", params.outputFormat );
        add( cmd, "-srs", params.srs );
        add( cmd, "-worldFileType", params.worldFileType );
        add( cmd, "-interpolation", params.interpolation );
        add( cmd, "-maxTileSize", "" + params.maxTileSize );
        add( cmd, "-noOfLevel", "" + params.noOfLevel );
        add( cmd, "-bitDepth", "" + params.bitDepth );
        add( cmd, "-quality", "" + params.quality );
        // -subDirs is a flag with no value, so it is added only when set.
        if ( params.subDirs ) {
            cmd.add( "-subDirs" );
        }
        return cmd;
    }

    /**
     * @param params
     * @return the command line of the database index tool, a modifiable list
     * @throws IllegalStateException
     *             if the tool can't be found
     */
    public static List<String> getIndexCommand( RTBParams.DBParams params ) {
        List<String> cmd = java( INDEXER );
        add( cmd, "-dir", params.dir );
        add( cmd, "-url", params.url );
        add( cmd, "-user", params.user );
        add( cmd, "-password", params.password );
        add( cmd, "-table", params.table );
        return cmd;
    }

    /**
     * Appends the option name and its value as two separate arguments.
     */
    private static void add( List<String> cmd, String name, String value ) {
        cmd.add( name );
        cmd.add( value );
    }

    /**
     * @param cmd
     * @return the command line as one line
     */
    public static String getCommand( List<String> cmd ) {
        // Joins the arguments with single spaces for display, e.g. [java, -cp, a.jar] gives "java
        // -cp a.jar".
        StringBuilder sb = new StringBuilder();
        for ( String s : cmd ) {
            if ( sb.length() > 0 ) {
                sb.append( ' ' );
            }
            sb.append( s );
        }
        return sb.toString();
    }

    private static Process start( List<String> cmd, boolean redirect, String log )
                            throws IOException {
        // Error output is merged into standard output, so one stream (or one log file) holds both.
        ProcessBuilder pb = new ProcessBuilder( cmd ).redirectErrorStream( true );
        if ( redirect ) {
            // Appends to the file in the temporary directory, so the output of repeated runs
            // builds up. Without redirect, the merged output goes to the caller through the
            // process's input stream.
            pb.redirectOutput( ProcessBuilder.Redirect.appendTo( new File( System.getProperty( "java.io.tmpdir" ),
                                                                           log ) ) );
        }
        return pb.start();
    }

    /**
     * Starts the raster tree builder.
     * 
     * @param params
     * @return the process; its output goes to rtb.log in the temporary directory if params.redirect is set
     * @throws IOException
     */
    public static Process start( RTBParams params )
                            throws IOException {
        // Logs to rtb.log; the indexer uses its own file.
        return start( getCommand( params ), params.redirect, "rtb.log" );
    }

    /**
     * Starts the database index tool.
     * 
     * @param params
     * @return the process; its output goes to rtbindex.log in the temporary directory if params.redirect is set
     * @throws IOException
     */
    public static Process startIndexer( RTBParams.DBParams params )
                            throws IOException {
        return start( getIndexCommand( params ), params.redirect, "rtbindex.log" );
    }
}
