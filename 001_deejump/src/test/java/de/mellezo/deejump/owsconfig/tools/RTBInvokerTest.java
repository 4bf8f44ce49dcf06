/*
 * Checks the command lines RTBInvoker builds for the tiling tool and its indexer, then runs both
 * and expects exit code 0.
 */
package de.mellezo.deejump.owsconfig.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.owsconfig.data.RTBParams;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class RTBInvokerTest {

    @Test
    public void commandLinesAndRun()
                            throws Exception {
        File dir = Files.createTempDirectory( "rtb" ).toFile();
        RTBParams params = new RTBParams();
        params.rootDir = dir.getPath();
        params.outDir = new File( dir, "out" ).getPath();
        params.baseName = "tiles";
        params.subDirs = true;
        params.redirect = true;
        List<String> cmd = RTBInvoker.getCommand( params );
        // The tool name sits at index 3, after the launcher arguments.
        assertEquals( RTBInvoker.RTB, cmd.get( 3 ) );
        // Neither value is set on params, so these are the values used when unset.
        assertEquals( "Nearest Neighbor", cmd.get( cmd.indexOf( "-interpolation" ) + 1 ) );
        assertEquals( "500", cmd.get( cmd.indexOf( "-maxTileSize" ) + 1 ) );
        assertEquals( "-subDirs", cmd.get( cmd.size() - 1 ) );
        // The list form is joined with spaces into one string, and the subDirs flag comes last.
        assertTrue( RTBInvoker.getCommand( cmd ).endsWith( " -bitDepth 16 -quality 0.95 -subDirs" ) );

        assertEquals( 0, RTBInvoker.start( params ).waitFor() );
        // The run itself creates the output directory.
        assertTrue( new File( params.outDir ).isDirectory() );

        params.dbparams = new RTBParams.DBParams();
        params.dbparams.dir = params.outDir;
        params.dbparams.url = "jdbc:postgresql://localhost/owsconfig";
        params.dbparams.user = "u";
        params.dbparams.password = "p";
        params.dbparams.table = "t";
        // The indexer line carries the database parameters in the order dir, url, user, password,
        // table.
        cmd = RTBInvoker.getIndexCommand( params.dbparams );
        assertTrue( RTBInvoker.getCommand( cmd ).endsWith( RTBInvoker.INDEXER + " -dir " + params.outDir
                                                           + " -url jdbc:postgresql://localhost/owsconfig -user u -password p -table t" ) );
        assertEquals( 0, RTBInvoker.startIndexer( params.dbparams ).waitFor() );
    }
}
