package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.deegree.datatypes.UnknownTypeException;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

/**
 * This class is used to fetch the geometry column and the other columns with
 * their types of a PostGIS or Oracle database table.
 * 
 */
public class GetColumns {
    
    private static final ILogger LOG = LoggerFactory.getLogger (GetColumns.class);

    private UploadShapefile.Type type;
    private String table;
    /** Whether an error occurred */
    public boolean error;
    
    /**
     * Create a new "get columns from table" operation and check (partially) if
     * all the parameters are correctly set.
     * 
     * @param parameters
     *            Various parameters as a map
     * @param response
     *            The servlet response, used to print an error message
     * @throws IOException
     *             If something goes wrong during printing the error message
     *             into the servlet response
     */
    public GetColumns( Map<String, String> parameters,
                              ServletResponse response )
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
        // The match ignores case; any value other than "postgis" or "oracle" leaves this.type null
        // and is rejected below.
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
     *            The servlet response, used to output the columns
     * @param config
     *            The servlet configuration, needed for the database connection
     *            settings
     * @throws IOException
     *             When the servlet response does not work properly
     */
    public void perform( ServletResponse response, CfgServlet.Config config )
                            throws IOException {
        // A database that is not configured only sets error, and no message is sent to the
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
            // getColumns fills these two lists in parallel, so index i of names belongs to index i
            // of types.
            List<String> names = new LinkedList<String>();
            List<String> types = new LinkedList<String>();
            String geom;
            if ( type == UploadShapefile.Type.POSTGIS ) {
                geom = GuiUtils.getColumns( config.postgisaddress,
                                            config.postgisuser,
                                            config.postgispassword, table, names, types );
            } else {
                geom = GuiUtils.getColumns( config.oracleaddress,
                                            config.oracleuser,
                                            config.oraclepassword, table, names, types );
            }
            PrintWriter out = new PrintWriter(
                                               new BufferedWriter(
                                                                   response.getWriter() ) );
            // The output has one "geometry=" line and then one "name=type" line per column, in the
            // order of the lists.
            out.println( "geometry=" + geom );
            for ( int i = 0; i < names.size(); ++i ) {
                out.println( names.get( i ) + "=" + types.get( i ) );
            }
            out.close();
        } catch ( ClassNotFoundException e ) {
            error = true;
            LOG.logError( "You probably didn't include the database driver in WEB-INF/lib:",
                          e );
        } catch ( SQLException e ) {
            error = true;
            LOG.logError( "Database access failed. Reason:", e );
        } catch ( UnknownTypeException e ) {
            error = true;
            LOG.logError(
                          "You're probably using an incompatible deegree(2).jar:",
                          e );
        }
    }

}
