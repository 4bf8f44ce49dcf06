package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

/**
 * This class is used to fetch the SRID of a database table.
 * 
 */
public class GetSRID {
    
    private static final ILogger LOG = LoggerFactory.getLogger (GetSRID.class);

    private UploadShapefile.Type type;
    private String table;
    /** Whether an error occurred */
    public boolean error;

    /**
     * Create a new "get SRID from table" operation and check (partially) if all
     * the parameters are correctly set.
     * 
     * @param parameters
     *            Various parameters as a map
     * @param response
     *            The servlet response, used to print an error message
     * @throws IOException
     *             If something goes wrong during printing the error message
     *             into the servlet response
     */
    public GetSRID( Map<String, String> parameters, ServletResponse response )
                            throws IOException {
        table = parameters.get( "table" );
        if ( table == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "TABLE" ),
                                  response );
            error = true;
            return;
        }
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
     *            The servlet response, used to output the SRID or -1 if the
     *            database access failed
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
            String srid;
            if ( type == UploadShapefile.Type.POSTGIS ) {
                srid = GuiUtils.getSRID( config.postgisaddress,
                                         config.postgisuser,
                                         config.postgispassword, table );
            } else {
                srid = GuiUtils.getSRID( config.oracleaddress,
                                         config.oracleuser,
                                         config.oraclepassword, table );
            }
            PrintWriter out = new PrintWriter(
                                               new BufferedWriter(
                                                                   response.getWriter() ) );
            out.println( srid );
            out.close();
        } catch ( ClassNotFoundException e ) {
            error = true;
            LOG.logError( "You probably didn't include the database driver in WEB-INF/lib:",
                          e );
        } catch ( SQLException e ) {
            // A failed query still answers with "-1", so clients get a value here, unlike the
            // driver error above, which leaves the body empty.
            PrintWriter out = new PrintWriter(
                                               new BufferedWriter(
                                                                   response.getWriter() ) );
            out.println( "-1" );
            out.close();
            error = true;
            LOG.logError( "Database access failed. Reason:", e );
        }
    }

}
