/*
 * Validates the table, srid and type request parameters, then unzips a shapefile archive from the
 * request body into a fresh temporary directory. It imports that archive into a PostGIS or Oracle
 * table, using the featuretype.xml packed alongside. The constructor must run first, and callers
 * check the public error flag before calling perform, which can set the flag again. Problems found
 * during validation, unzipping or import are reported to the client through CfgServlet.sendError
 * on the given response.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.schema.XMLSchemaException;
import org.deegree.io.dbaseapi.DBaseException;
import org.deegree.io.shpapi.shape_new.ShapeFileReader;
import org.deegree.model.crs.UnknownCRSException;
import org.deegree.model.spatialschema.GeometryException;
import org.xml.sax.SAXException;

/**
 * Admin operation that uploads a shapefile (and the corresponding featuretype.xml) to the database.
 * <p>
 * This operation takes a map of parameters and the servlet response in the constructor. If an error occurs
 * (e.g. invalid/missing parameters), the boolean variable 'error' is set to <code>true</code>.
 * </p>
 * <p>
 * Make sure to call {@link #perform(ServletRequest, ServletResponse, CfgServlet.Config)} to effectively create the
 * table. The parameter request must contain the zipped shapefile in its input stream.
 * </p>
 */
public class UploadShapefile {

	private static final ILogger LOG = LoggerFactory.getLogger( UploadShapefile.class );

	public enum Type {
		POSTGIS, ORACLE
	}

	/**
	 * Becomes true when a parameter is missing or invalid, no .shp entry is found, the table
	 * already exists, or an import exception is caught; nothing sets it back to false.
	 */
	public boolean error;

	private String table;

	private String srid;

	private Type type;

	/**
	 * Creates a new <code>UploadShapefile</code> instance.
	 * 
	 * @param params
	 *            request parameters that must contain the 'table', 'srid' and 'type' parameters.
	 * @throws IOException
	 */
	public UploadShapefile( Map<String, String> params, ServletResponse response )
			throws IOException {
		// Checks run in the order table, srid, type; the first missing one sends its error and
		// returns, so the later fields stay null.
		this.table = params.get( "table" );
		if ( table == null ) {
			CfgServlet.sendError( I18N.get( "General.parameternotset", "TABLE" ), response );
			error = true;
			return;
		}
		this.srid = params.get( "srid" );
		if ( srid == null ) {
			CfgServlet.sendError( I18N.get( "General.parameternotset", "SRID" ), response );
			error = true;
			return;
		}
		String type = params.get( "type" );
		if ( type == null ) {
			CfgServlet.sendError( I18N.get( "General.parameternotset", "TYPE" ), response );
			error = true;
			return;
		}
		// Matching ignores case, so "PostGIS" selects POSTGIS; any other value, such as "mysql",
		// leaves the field null and fails the check below.
		if ( type.equalsIgnoreCase( "postgis" ) ) {
			this.type = Type.POSTGIS;
		}
		if ( type.equalsIgnoreCase( "oracle" ) ) {
			this.type = Type.ORACLE;
		}
		if ( this.type == null ) {
			CfgServlet.sendError( I18N.get( "General.parameternotvalid", "TYPE", type ), response );
			error = true;
			return;
		}
	}

	public void perform( ServletRequest request, ServletResponse response, CfgServlet.Config config )
			throws IOException {
		// Unzip it....
		ZipInputStream in = new ZipInputStream( request.getInputStream() );
		FileOutputStream out;
		byte[] bs = new byte[16384];
		// createTempFile reserves a unique name; deleting that file and creating a directory under
		// the same name gives a scratch directory for the archive entries.
		File tmp = File.createTempFile( "shp", "zip" );
		tmp.delete();
		tmp.mkdir();
		int i;
		ZipEntry entry;
		String shapeFile = null;
		try {
			while ( ( entry = in.getNextEntry() ) != null ) {
				// Only the last path segment of each entry is kept, so all files land flat in the
				// temp directory, and entries with the same base name overwrite each other.
				String entryName = new File( entry.getName() ).getName();
				File f = new File( tmp, entryName );
				// If the archive holds several .shp entries, the last one read is imported.
				if ( entry.getName().endsWith( ".shp" ) ) {
					shapeFile = f.getAbsolutePath();
				}
				out = new FileOutputStream( f );
				try {
					// ZipInputStream.read only reads the current entry and returns -1 at its end,
					// so this loop copies exactly one entry per outer iteration.
					while ( ( i = in.read( bs ) ) != -1 ) {
						out.write( bs, 0, i );
					}
				} finally {
					out.close();
				}
			}
		} catch ( IOException e ) {
			// Removes partial output before rethrowing the unzip failure; the finally block still
			// closes the zip stream.
			GuiUtils.delDirRec( tmp );
			throw e;
		} finally {
			in.close();
		}
		if ( shapeFile == null ) {
			GuiUtils.delDirRec( tmp );
			CfgServlet.sendError( I18N.get( "UploadShapefile.noshapefilefound" ), response );
			error = true;
			return;
		}
		ShapeFileReader reader = new ShapeFileReader( shapeFile );
		try {
			if ( type == Type.POSTGIS ) {
				// Refuses to import into a table that already exists, using the PostGIS connection
				// settings from config.
				if ( GuiUtils.containsTable( config.postgisaddress, config.postgisuser, config.postgispassword, table ) ) {
					error = true;
					CfgServlet.sendError( I18N.get( "UploadShapefile.tableexists", table ), response );
					return;
				}
				// featuretype.xml is looked up at the top of the flattened directory, so the
				// archive must contain an entry with that base name.
				GuiUtils.importShapePostgis( config.postgisaddress, config.postgisuser, config.postgispassword, table,
						new File( tmp, "featuretype.xml" ).toURL(), reader, srid );
			}
			if ( type == Type.ORACLE ) {
				// Same existence check as for PostGIS, but against the Oracle connection settings.
				if ( GuiUtils.containsTable( config.oracleaddress, config.oracleuser, config.oraclepassword, table ) ) {
					error = true;
					CfgServlet.sendError( I18N.get( "UploadShapefile.tableexists", table ), response );
					return;
				}
				GuiUtils.importShapeOracle( config.oracleaddress, config.oracleuser, config.oraclepassword, table,
						new File( tmp, "featuretype.xml" ).toURL(), reader, srid );
			}
		} catch ( XMLSchemaException e ) {
			// Each catch sends the sqlerror message with the exception text; only SQL and dBase
			// errors skip logging, and their explicit returns change nothing because the finally
			// block runs either way.
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} catch ( UnknownCRSException e ) {
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} catch ( ClassNotFoundException e ) {
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} catch ( SQLException e ) {
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
			return;
		} catch ( SAXException e ) {
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} catch ( XMLParsingException e ) {
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} catch ( DBaseException e ) {
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
			return;
		} catch ( GeometryException e ) {
			LOG.logError( "Unknown error:", e );
			CfgServlet.sendError( I18N.get( "UploadShapefile.sqlerror", e.getLocalizedMessage() ), response );
			error = true;
		} finally {
			// Runs after success, a caught exception or the table-exists return, so the unzipped
			// files are removed once the import has been attempted.
			GuiUtils.delDirRec( tmp );
		}
	}
}
