package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

/**
 * This class is used to fetch the names of the tables of a PostGIS or Oracle
 * database.
 * 
 */
public class GetTables {
    
    private static final ILogger LOG = LoggerFactory.getLogger (GetTables.class);

    private UploadShapefile.Type type;
    /** Whether an error occurred */
    public boolean error;
    
    /**
     * Create a new "get tables" operation and check (partially) if all the
     * parameters are correctly set.
     * 
     * @param parameters
     *            Various parameters as a map
     * @param response
     *            The servlet response, used to print an error message
     * @throws IOException
     *             If something goes wrong during printing the error message
     *             into the servlet response
     */
    public GetTables( Map<String, String> parameters,
                              ServletResponse response )
                            throws IOException {
        String type = parameters.get( "type" );
        if ( type == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "TYPE" ),
                                  response );
            error = true;
            return;
        }
        // The match ignores case; any other value leaves this.type null and is rejected below.
        if ( type.equalsIgnoreCase( "postgis" ) ) {
            this.type = UploadShapefile.Type.POSTGIS;
        }
        if ( type.equalsIgnoreCase( "oracle" ) ) {
            this.type = UploadShapefile.Type.ORACLE;
        }
        if ( this.type == null ) {
            CfgServlet.sendError(
                                  I18N.get( "General.parameternotvalid", "TYPE",
                                            type ), response );
            error = true;
            return;
        }
    }

    /**
     * Execute the operation.
     * 
     * @param response
     *            The servlet response, used to output the table names
     * @param config
     *            The servlet configuration, needed for the database connection
     *            settings
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, CfgServlet.Config config )
                            throws IOException {
        // A database that is not configured only sets error, and nothing is written to the
        // response.
        if ( type == UploadShapefile.Type.POSTGIS && config.postgisaddress == null ) {
            error = true;
            return;
        }
        if ( type == UploadShapefile.Type.ORACLE && config.oracleaddress == null ) {
            error = true;
            return;
        }
        try {
            List<String> tables;
            if ( type == UploadShapefile.Type.POSTGIS ) {
                tables = GuiUtils.getTables( config.postgisaddress,
                                             config.postgisuser,
                                             config.postgispassword );
            } else {
                tables = GuiUtils.getTables( config.oracleaddress,
                                             config.oracleuser,
                                             config.oraclepassword );
            }
            PrintWriter out = new PrintWriter(
                                               new BufferedWriter(
                                                                   response.getWriter() ) );
            // Table names are written one per line, in the order getTables returned them.
            for ( String t : tables ) {
                out.println( t );
            }
            out.close();
        } catch ( ClassNotFoundException e ) {
            error = true;
            LOG.logError( "You probably didn't include the database driver in WEB-INF/lib:",
                          e );
        } catch ( SQLException e ) {
            error = true;
            LOG.logError( "Database access failed. Reason:", e );
        }
    }

}
