package de.mellezo.deejump.util;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.deegree.datatypes.UnknownTypeException;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.framework.xml.schema.XMLSchemaException;
import org.deegree.io.dbaseapi.DBaseException;
import org.deegree.io.dbaseapi.DBaseField;
import org.deegree.io.shpapi.shape_new.ShapeFile;
import org.deegree.io.shpapi.shape_new.ShapeFileReader;
import org.deegree.model.crs.UnknownCRSException;
import org.deegree.model.spatialschema.GeometryException;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jump.util.Blackboard;

/**
 * Helpers shared by the plug-in and the configuration servlet: Swing layout, the blackboard's lists, files, zips
 * and database tables.
 */
public class GuiUtils {

    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * Gives the panel a grid bag layout.
     * 
     * @param panel
     * @return constraints at the first cell, with small insets
     */
    public static GridBagConstraints initPanel( JPanel panel ) {
        // Callers keep the returned constraints and move gridx and gridy themselves for every
        // component they add.
        panel.setLayout( new GridBagLayout() );
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 0;
        gb.insets = new Insets( 2, 2, 2, 2 );
        return gb;
    }

    /**
     * @param c
     * @param width
     *            the preferred width, 0 keeps it
     * @param height
     *            the preferred height, 0 keeps it
     * @return c
     */
    public static JComponent addWithSize( JComponent c, int width, int height ) {
        // Preferred and minimum size are set alike, so GridBagLayout will not shrink c below them.
        // With a preferred size of 120x24, (300, 0) gives 300x24. Values of 0 or below keep that
        // dimension.
        Dimension d = c.getPreferredSize();
        if ( width > 0 ) {
            d.width = width;
        }
        if ( height > 0 ) {
            d.height = height;
        }
        c.setPreferredSize( d );
        c.setMinimumSize( d );
        return c;
    }

    /**
     * @param gb
     *            the constraints to lay out the components with (fill, anchor, insets)
     * @param cs
     * @return a panel with the components one below the other
     */
    public static JPanel makeColumn( GridBagConstraints gb, JComponent... cs ) {
        JPanel p = new JPanel( new GridBagLayout() );
        // Cloned so the caller's gridx and gridy stay as they were; fill, anchor and insets carry
        // over.
        GridBagConstraints c = (GridBagConstraints) gb.clone();
        c.gridx = 0;
        c.gridy = 0;
        for ( JComponent comp : cs ) {
            p.add( comp, c );
            ++c.gridy;
        }
        return p;
    }

    /**
     * Logs an unexpected error and tells the user about it.
     * 
     * @param log
     * @param e
     * @param parent
     *            of the message dialog, may be null
     */
    public static void unknownError( ILogger log, Throwable e, Component parent ) {
        // Logged before the modal dialog, which blocks until the user closes it.
        log.logError( "Unknown error", e );
        JOptionPane.showMessageDialog( parent, I18N.get( "General.anerroroccurred", e.getLocalizedMessage() ),
                                       I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
    }

    /**
     * @param blackboard
     * @param key
     * @return a copy of the list stored under key, a new empty one if there is none
     */
    @SuppressWarnings("unchecked")
    public static Vector<String> getList( Blackboard blackboard, String key ) {
        Object o = blackboard.get( key );
        // A copy, so edits reach the blackboard only through putList. A value that is not a List
        // of strings fails here.
        return o == null ? new Vector<String>() : new Vector<String>( (List<String>) o );
    }

    /**
     * @param blackboard
     * @param key
     * @param list
     *            stored as a copy
     */
    public static void putList( Blackboard blackboard, String key, List<?> list ) {
        blackboard.put( key, new Vector<Object>( list ) );
    }

    /**
     * Copies the resource at url to out and closes out.
     * 
     * @param out
     * @param url
     * @throws IOException
     */
    public static void writeURL( OutputStream out, URL url )
                            throws IOException {
        // out is closed even when opening or reading the URL fails after this point.
        InputStream in = url.openStream();
        try {
            copy( in, out );
        } finally {
            in.close();
            out.close();
        }
    }

    private static void copy( InputStream in, OutputStream out )
                            throws IOException {
        // Only the i bytes actually read are written. Neither stream is closed here.
        byte[] bs = new byte[16384];
        int i;
        while ( ( i = in.read( bs ) ) != -1 ) {
            out.write( bs, 0, i );
        }
    }

    /**
     * Unpacks all entries of in below dir.
     * 
     * @param in
     * @param dir
     * @param overwrite
     *            if false, files that exist already are kept
     * @throws IOException
     */
    public static void unzipTo( ZipInputStream in, File dir, boolean overwrite )
                            throws IOException {
        // The separator is appended so that a sibling such as dir2 does not pass the prefix test
        // for dir.
        String base = dir.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ( ( entry = in.getNextEntry() ) != null ) {
            // Canonical paths resolve ".." and links. An entry like "../x" that lands outside dir
            // throws an IOException carrying the entry name, before anything is written.
            File f = new File( dir, entry.getName() );
            if ( !f.getCanonicalPath().startsWith( base ) ) {
                throw new IOException( entry.getName() );
            }
            if ( entry.isDirectory() ) {
                f.mkdirs();
                continue;
            }
            if ( f.exists() && !overwrite ) {
                continue;
            }
            // Parent directories are created because a file entry can come before its directory
            // entry, or without one.
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream( f );
            try {
                // ZipInputStream reports the end of the current entry as end of stream, so only
                // this entry is copied.
                copy( in, out );
            } finally {
                out.close();
            }
        }
    }

    /**
     * Adds the files below dir to out, named by their path relative to dir.
     * 
     * @param out
     * @param dir
     * @throws IOException
     */
    public static void putFiles( ZipOutputStream out, File dir )
                            throws IOException {
        putFiles( out, dir, "" );
    }

    /**
     * prefix is the relative path so far, ending in "/". Zip names use "/" whatever the platform
     * separator is: dir/a/b.xml gives the entries "a/" and "a/b.xml".
     */
    private static void putFiles( ZipOutputStream out, File dir, String prefix )
                            throws IOException {
        File[] fs = dir.listFiles();
        // null when dir is no directory or cannot be read. Nothing is added then.
        if ( fs == null ) {
            return;
        }
        for ( File f : fs ) {
            if ( f.isDirectory() ) {
                out.putNextEntry( new ZipEntry( prefix + f.getName() + "/" ) );
                putFiles( out, f, prefix + f.getName() + "/" );
            } else {
                out.putNextEntry( new ZipEntry( prefix + f.getName() ) );
                InputStream in = new FileInputStream( f );
                try {
                    copy( in, out );
                } finally {
                    in.close();
                }
            }
            // Closes the entry of a directory as well as that of a file.
            out.closeEntry();
        }
    }

    /**
     * Deletes everything below dir, but not dir itself.
     * 
     * @param dir
     */
    public static void deleteContents( File dir ) {
        // null for a plain file, so the recursion through delDirRec stops at files.
        File[] fs = dir.listFiles();
        if ( fs != null ) {
            for ( File f : fs ) {
                delDirRec( f );
            }
        }
    }

    /**
     * Deletes f and, if it is a directory, everything below it.
     * 
     * @param f
     */
    public static void delDirRec( File f ) {
        deleteContents( f );
        f.delete();
    }

    /**
     * Every URL that is not Oracle's is taken for PostgreSQL.
     */
    private static boolean isOracle( String url ) {
        return url.startsWith( "jdbc:oracle" );
    }

    private static Connection connect( String url, String user, String pass )
                            throws ClassNotFoundException, SQLException {
        // Throws ClassNotFoundException when the driver is not on the class path.
        Class.forName( isOracle( url ) ? "oracle.jdbc.driver.OracleDriver" : "org.postgresql.Driver" );
        return DriverManager.getConnection( url, user, pass );
    }

    private static String quote( String identifier ) {
        // Embedded quotes are doubled: a"b becomes "a""b". Quoted names keep their case exactly.
        return '"' + identifier.replace( "\"", "\"\"" ) + '"';
    }

    /**
     * @param url
     * @param user
     * @param pass
     * @param table
     * @return true, if the database has a table of that name
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static boolean containsTable( String url, String user, String pass, String table )
                            throws ClassNotFoundException, SQLException {
        // The match is exact and case-sensitive.
        return getTables( url, user, pass ).contains( table );
    }

    /**
     * @param url
     * @param user
     * @param pass
     * @return the names of the tables (of the user's schema in Oracle)
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static List<String> getTables( String url, String user, String pass )
                            throws ClassNotFoundException, SQLException {
        Connection conn = connect( url, user, pass );
        try {
            // Oracle keeps unquoted names in upper case, so the user's schema is searched under
            // the upper-cased user name. For PostgreSQL every schema is searched.
            ResultSet rs = conn.getMetaData().getTables( null, isOracle( url ) ? user.toUpperCase() : null, "%",
                                                         new String[] { "TABLE" } );
            List<String> tables = new LinkedList<String>();
            while ( rs.next() ) {
                tables.add( rs.getString( "TABLE_NAME" ) );
            }
            return tables;
        } finally {
            conn.close();
        }
    }

    /**
     * Fills names and types (the java.sql.Types name, e.g. VARCHAR) with the table's columns but the geometry.
     * 
     * @param url
     * @param user
     * @param pass
     * @param table
     * @param names
     * @param types
     * @return the name of the geometry column, or null
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws UnknownTypeException
     */
    public static String getColumns( String url, String user, String pass, String table, List<String> names,
                                     List<String> types )
                            throws ClassNotFoundException, SQLException, UnknownTypeException {
        Connection conn = connect( url, user, pass );
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // table is a JDBC name pattern, so "_" and "%" in it match any character and any run
            // of characters.
            ResultSet rs = meta.getColumns( null, isOracle( url ) ? user.toUpperCase() : null, table, "%" );
            String geom = null;
            while ( rs.next() ) {
                String name = rs.getString( "COLUMN_NAME" );
                String typeName = rs.getString( "TYPE_NAME" );
                // PostGIS reports the type as "geometry"; Oracle reports a name ending in
                // SDO_GEOMETRY. If several columns match, the last one is returned.
                if ( typeName.equalsIgnoreCase( "geometry" ) || typeName.endsWith( "SDO_GEOMETRY" ) ) {
                    geom = name;
                } else {
                    // Appended to the given lists, which are not cleared first. names and types
                    // stay parallel.
                    names.add( name );
                    types.add( getTypeName( rs.getInt( "DATA_TYPE" ) ) );
                }
            }
            return geom;
        } finally {
            conn.close();
        }
    }

    private static String getTypeName( int code )
                            throws UnknownTypeException {
        // The first public constant of java.sql.Types with that code names it; Types.VARCHAR's
        // code gives "VARCHAR".
        for ( Field f : Types.class.getFields() ) {
            try {
                if ( f.getInt( null ) == code ) {
                    return f.getName();
                }
            } catch ( IllegalAccessException e ) {
                // public constants
            }
        }
        throw new UnknownTypeException( "SQL type code " + code );
    }

    private static int getTypeCode( String name )
                            throws XMLSchemaException {
        try {
            // The inverse of getTypeName, ignoring case: "varchar" gives Types.VARCHAR. The name
            // must be a field of Types.
            return Types.class.getField( name.toUpperCase() ).getInt( null );
        } catch ( NoSuchFieldException e ) {
            throw new XMLSchemaException( "Unknown SQL type " + name );
        } catch ( IllegalAccessException e ) {
            throw new XMLSchemaException( "Unknown SQL type " + name );
        }
    }

    /**
     * @param url
     * @param user
     * @param pass
     * @param table
     * @return the SRID of the table's geometry column, "-1" if it has none
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static String getSRID( String url, String user, String pass, String table )
                            throws ClassNotFoundException, SQLException {
        Connection conn = connect( url, user, pass );
        try {
            PreparedStatement stmt;
            if ( isOracle( url ) ) {
                stmt = conn.prepareStatement( "SELECT SRID FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ?" );
            } else {
                stmt = conn.prepareStatement( "SELECT srid FROM geometry_columns WHERE f_table_name = ?" );
            }
            stmt.setString( 1, table );
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read. No row or a NULL SRID gives "-1".
            String srid = rs.next() ? rs.getString( 1 ) : null;
            return srid == null ? "-1" : srid;
        } finally {
            conn.close();
        }
    }

    /**
     * Creates the table that the feature type schema maps and inserts every shape of the reader.
     * 
     * @param url
     * @param user
     * @param pass
     * @param table
     * @param featureType
     *            the feature type schema (as written for the table)
     * @param reader
     * @param srid
     *            the SRID, optionally with an authority prefix like EPSG:
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     * @throws SAXException
     * @throws XMLParsingException
     * @throws XMLSchemaException
     * @throws UnknownCRSException
     * @throws DBaseException
     * @throws GeometryException
     */
    public static void importShapePostgis( String url, String user, String pass, String table, URL featureType,
                                           ShapeFileReader reader, String srid )
                            throws ClassNotFoundException, SQLException, IOException, SAXException,
                            XMLParsingException, XMLSchemaException, UnknownCRSException, DBaseException,
                            GeometryException {
        importShape( url, user, pass, table, featureType, reader, srid, false );
    }

    /**
     * Like {@link #importShapePostgis(String, String, String, String, URL, ShapeFileReader, String)}, for Oracle
     * Spatial (the driver must be on the class path).
     * 
     * @param url
     * @param user
     * @param pass
     * @param table
     * @param featureType
     * @param reader
     * @param srid
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     * @throws SAXException
     * @throws XMLParsingException
     * @throws XMLSchemaException
     * @throws UnknownCRSException
     * @throws DBaseException
     * @throws GeometryException
     */
    public static void importShapeOracle( String url, String user, String pass, String table, URL featureType,
                                          ShapeFileReader reader, String srid )
                            throws ClassNotFoundException, SQLException, IOException, SAXException,
                            XMLParsingException, XMLSchemaException, UnknownCRSException, DBaseException,
                            GeometryException {
        importShape( url, user, pass, table, featureType, reader, srid, true );
    }

    /**
     * Oracle integers get just enough digits for the Java range: 32767 has 5, 2147483647 has 10
     * and 9223372036854775807 has 19. Every code not listed, VARCHAR included, becomes text.
     */
    private static String columnType( int code, boolean oracle ) {
        switch ( code ) {
        case Types.SMALLINT:
            return oracle ? "NUMBER(5)" : "smallint";
        case Types.INTEGER:
            return oracle ? "NUMBER(10)" : "integer";
        case Types.BIGINT:
            return oracle ? "NUMBER(19)" : "bigint";
        case Types.FLOAT:
        case Types.DOUBLE:
            return oracle ? "BINARY_DOUBLE" : "double precision";
        case Types.REAL:
            return oracle ? "BINARY_FLOAT" : "real";
        case Types.NUMERIC:
        case Types.DECIMAL:
            return oracle ? "NUMBER" : "numeric";
        case Types.DATE:
            return oracle ? "DATE" : "date";
        case Types.TIMESTAMP:
            return oracle ? "TIMESTAMP" : "timestamp";
        case Types.BIT:
        case Types.BOOLEAN:
            return oracle ? "NUMBER(1)" : "boolean";
        default:
            return oracle ? "VARCHAR2(4000)" : "varchar";
        }
    }

    private static void importShape( String url, String user, String pass, String table, URL featureType,
                                     ShapeFileReader reader, String srid, boolean oracle )
                            throws ClassNotFoundException, SQLException, IOException, SAXException,
                            XMLParsingException, XMLSchemaException, UnknownCRSException, DBaseException,
                            GeometryException {
        int srs;
        try {
            // The part after the last colon is parsed: "EPSG:4326" gives 4326, and "4326" alone
            // gives the same.
            srs = Integer.parseInt( srid.substring( srid.lastIndexOf( ':' ) + 1 ).trim() );
        } catch ( NumberFormatException e ) {
            throw new UnknownCRSException( srid );
        }

        // read the mapping like the feature type editor does
        XMLFragment doc = new XMLFragment( featureType );
        Element element = XMLTools.getRequiredElement( doc.getRootElement(), "xs:element", nsContext );
        String typeName = element.getAttribute( "type" );
        // The prefix is stripped, so a type "app:RoadType" is looked up as complexType "RoadType".
        typeName = typeName.substring( typeName.indexOf( ':' ) + 1 );
        Element typeElement = XMLTools.getRequiredElement( doc.getRootElement(), "xs:complexType[@name='" + typeName
                                                                                 + "']", nsContext );
        // Optional. When present, it becomes an integer primary key numbered from 1, not a copied
        // column.
        String idField = XMLTools.getNodeAsString( element, ".//deegreewfs:gmlId/deegreewfs:MappingField/@field",
                                                   nsContext, null );
        String geomField = null;
        List<String> properties = new LinkedList<String>();
        List<String> fields = new LinkedList<String>();
        List<Integer> types = new LinkedList<Integer>();
        // Every property must name a MappingField/@field. The one typed gml:GeometryPropertyType
        // (ignoring case) is the geometry; with several, the last wins.
        for ( Element el : XMLTools.getElements( typeElement, ".//xs:element", nsContext ) ) {
            String field = XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@field", nsContext );
            if ( el.getAttribute( "type" ).equalsIgnoreCase( "gml:geometrypropertytype" ) ) {
                geomField = field;
            } else if ( !field.equalsIgnoreCase( idField ) ) {
                // properties, fields and types are parallel, in schema order, and give the column
                // order of both statements.
                properties.add( el.getAttribute( "name" ) );
                fields.add( field );
                types.add( getTypeCode( XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@type",
                                                                          nsContext ) ) );
            }
        }
        // Checked before reading the shape or connecting, so no table is created.
        if ( geomField == null ) {
            throw new XMLSchemaException( "The feature type has no geometry property." );
        }

        ShapeFile shape = reader.read();
        // the dBase field that holds the values of each column: same name as the column or the property
        List<DBaseField> dbfFields = shape.getFields();
        int[] index = new int[fields.size()];
        for ( int i = 0; i < index.length; ++i ) {
            index[i] = -1;
            for ( int j = 0; j < dbfFields.size(); ++j ) {
                String name = dbfFields.get( j ).name;
                // When several dBase fields match, the last one is used.
                if ( name.equalsIgnoreCase( fields.get( i ) ) || name.equalsIgnoreCase( properties.get( i ) ) ) {
                    index[i] = j;
                }
            }
            if ( index[i] == -1 ) {
                // Raised before connecting, so no table is created.
                throw new DBaseException( "The shape file has no field " + fields.get( i ) + "." );
            }
        }

        Connection conn = connect( url, user, pass );
        try {
            // The table and all rows are committed together; in PostgreSQL a rollback also removes
            // the table.
            conn.setAutoCommit( false );
            StringBuilder create = new StringBuilder( "CREATE TABLE " + quote( table ) + " (" );
            StringBuilder insert = new StringBuilder( "INSERT INTO " + quote( table ) + " (" );
            StringBuilder values = new StringBuilder( ") VALUES (" );
            // With id "gid", one field "name" and geometry "geom" on PostGIS, this builds CREATE
            // TABLE "t" ("gid" integer PRIMARY KEY, "name" varchar, "geom" geometry(Geometry,
            // 4326)) and INSERT INTO "t" ("gid", "name", "geom") VALUES (?, ?,
            // ST_SetSRID(ST_GeomFromText(?), ?)).
            if ( idField != null ) {
                create.append( quote( idField ) ).append( ' ' ).append( columnType( Types.INTEGER, oracle ) );
                create.append( " PRIMARY KEY, " );
                insert.append( quote( idField ) ).append( ", " );
                values.append( "?, " );
            }
            for ( int i = 0; i < fields.size(); ++i ) {
                create.append( quote( fields.get( i ) ) ).append( ' ' ).append( columnType( types.get( i ), oracle ) );
                create.append( ", " );
                insert.append( quote( fields.get( i ) ) ).append( ", " );
                values.append( "?, " );
            }
            create.append( quote( geomField ) ).append( oracle ? " MDSYS.SDO_GEOMETRY)" : " geometry(Geometry, " + srs + "))" );
            // values starts with ") VALUES (", which closes the column list here.
            insert.append( quote( geomField ) ).append( values );
            insert.append( oracle ? "SDO_GEOMETRY(?, ?))" : "ST_SetSRID(ST_GeomFromText(?), ?))" );

            Statement stmt = conn.createStatement();
            stmt.executeUpdate( create.toString() );
            stmt.close();
            if ( oracle ) {
                // Registers the geometry column with its SRID, bounding X and Y to -1E10 to 1E10
                // with a tolerance of 0.0000005.
                PreparedStatement meta = conn.prepareStatement( "INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, "
                                                                + "COLUMN_NAME, DIMINFO, SRID) VALUES (?, ?, "
                                                                + "MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('X', "
                                                                + "-1E10, 1E10, 0.0000005), MDSYS.SDO_DIM_ELEMENT("
                                                                + "'Y', -1E10, 1E10, 0.0000005)), ?)" );
                meta.setString( 1, table );
                meta.setString( 2, geomField );
                meta.setInt( 3, srs );
                meta.executeUpdate();
                meta.close();
            }

            PreparedStatement ins = conn.prepareStatement( insert.toString() );
            List<Geometry> geoms = shape.getGeometries();
            List<Object[]> records = shape.getRecords();
            // One row per geometry, with records read at the same index. Parameters go in the
            // order of the insert: id, fields, WKT, SRID.
            for ( int r = 0; r < geoms.size(); ++r ) {
                int p = 1;
                if ( idField != null ) {
                    ins.setInt( p++, r + 1 );
                }
                Object[] record = records.get( r );
                for ( int i = 0; i < index.length; ++i ) {
                    Object value = record[index[i]];
                    if ( value instanceof java.util.Date ) {
                        // JDBC maps java.sql types, not java.util.Date, so dBase dates are passed
                        // as timestamps.
                        value = new java.sql.Timestamp( ( (java.util.Date) value ).getTime() );
                    }
                    if ( value == null ) {
                        ins.setNull( p++, types.get( i ) );
                    } else {
                        ins.setObject( p++, value, types.get( i ) );
                    }
                }
                Geometry geom = geoms.get( r );
                if ( geom == null ) {
                    // Shapes are counted from 1 in the message, like the ids.
                    throw new GeometryException( "Shape " + ( r + 1 ) + " has no geometry." );
                }
                ins.setString( p++, geom.toText() );
                ins.setInt( p, srs );
                ins.executeUpdate();
            }
            ins.close();
            conn.commit();
        } catch ( SQLException e ) {
            // Only SQL failures roll back here; the exception is passed on afterwards.
            conn.rollback();
            throw e;
        } finally {
            conn.close();
        }
    }

    /**
     * @param dir
     * @return the feature types the schemas (.xsd) in dir declare, as prefix:name (the prefix the schema binds to
     *         its target namespace), with their files; files that are no schema are left out
     */
    public static Map<String, File> scanFeatureTypes( File dir ) {
        // A TreeMap keeps the names sorted. Of two files declaring the same name, the one read
        // later stays.
        Map<String, File> types = new TreeMap<String, File>();
        File[] fs = dir.listFiles();
        // A directory that cannot be listed gives an empty map.
        for ( File f : fs == null ? new File[0] : fs ) {
            if ( f.getName().endsWith( ".xsd" ) ) {
                try {
                    Element root = new XMLFragment( f ).getRootElement();
                    String prefix = root.lookupPrefix( root.getAttribute( "targetNamespace" ) );
                    // Only top-level element declarations count as feature types.
                    for ( Element e : XMLTools.getElements( root, "xs:element", nsContext ) ) {
                        types.put( prefix + ":" + e.getAttribute( "name" ), f );
                    }
                } catch ( IOException e ) {
                    // no schema
                } catch ( SAXException e ) {
                    // no schema
                } catch ( XMLParsingException e ) {
                    // no schema
                }
            }
        }
        return types;
    }
}
