package de.mellezo.deejump.owsconfig.data;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;

/**
 * A feature type of a WFS: name, namespace, the schema file that describes it, its attributes (property names and
 * SQL types), its SRS and the transactions it allows.
 */
public class FeatureType {

    /**
     * The element and the complex type (with Type appended) are named after it, and its upper-case
     * form prefixes the gml:id.
     */
    public String name;

    /** the namespace URI */
    public String namespace;

    /** the schema file (.xsd) */
    public File file;

    /** the property names, in the order of attributeTypes */
    public List<String> attributeNames = new LinkedList<String>();

    /** the SQL type names (java.sql.Types names like VARCHAR, INTEGER, DOUBLE) */
    public List<String> attributeTypes = new LinkedList<String>();

    /** the SRS chosen for the feature type, e.g. EPSG:4326 */
    public String srs;

    /** the SRS of the stored geometries, as the geometry's mapping names it */
    public String srid;

    /**
     * Written as "true" or "false" into deegreewfs:transaction, like update and delete.
     */
    public boolean insert;

    public boolean update;

    public boolean delete;

    /**
     * @param name
     * @param namespace
     * @param file
     * @param srs
     * @param srid
     */
    public FeatureType( String name, String namespace, File file, String srs, String srid ) {
        this.name = name;
        this.namespace = namespace;
        this.file = file;
        this.srs = srs;
        this.srid = srid;
    }

    /**
     * Appends the feature type's xs:element (named name, with the table, the gml:id and the transactions) and its
     * xs:complexType (named name + "Type": the geometry property, then one property per attribute) to the schema.
     * The prefix app is used for the namespace, the schema element must declare it.
     * 
     * @param schema
     *            the xs:schema element
     * @param fieldNames
     *            the columns of the attributes, in their order
     * @param geomName
     *            the geometry column, null or empty for none
     * @param table
     * @param idField
     *            the column of the gml:id
     * @param idType
     *            its SQL type, null for the type of the attribute mapped to it (INTEGER if there is none)
     */
    public void export( Element schema, List<String> fieldNames, String geomName, String table, String idField,
                        String idType ) {
        Element elem = append( schema, "xs:element" );
        elem.setAttribute( "name", name );
        elem.setAttribute( "type", "app:" + name + "Type" );
        elem.setAttribute( "substitutionGroup", "gml:_Feature" );
        Element info = append( append( elem, "xs:annotation" ), "xs:appinfo" );
        append( info, "deegreewfs:table" ).setTextContent( table );
        Element id = append( info, "deegreewfs:gmlId" );
        // For example, a feature type named roads gets gml:ids prefixed ROADS_.
        id.setAttribute( "prefix", name.toUpperCase() + "_" );
        // The id column's position in fieldNames indexes attributeTypes, so both lists must be in
        // the same order. A column not found there falls back to INTEGER.
        int i = fieldNames.indexOf( idField );
        mapping( id, idField, idType != null ? idType : i < 0 ? "INTEGER" : attributeTypes.get( i ) );
        Element ta = append( info, "deegreewfs:transaction" );
        ta.setAttribute( "update", "" + update );
        ta.setAttribute( "delete", "" + delete );
        ta.setAttribute( "insert", "" + insert );

        Element type = append( schema, "xs:complexType" );
        type.setAttribute( "name", name + "Type" );
        Element ext = append( append( type, "xs:complexContent" ), "xs:extension" );
        ext.setAttribute( "base", "gml:AbstractFeatureType" );
        Element seq = append( ext, "xs:sequence" );
        // The geometry property comes first in the sequence and carries srid as its srs. No
        // property is written without a geometry column.
        if ( geomName != null && !geomName.isEmpty() ) {
            property( seq, geomName, "gml:GeometryPropertyType", geomName, "GEOMETRY" ).setAttribute( "srs", srid );
        }
        // Reuses i. fieldNames needs at least as many entries as attributeNames, or get(i) throws.
        for ( i = 0; i < attributeNames.size(); ++i ) {
            String sqlType = attributeTypes.get( i );
            property( seq, attributeNames.get( i ), xsType( sqlType ), fieldNames.get( i ), sqlType );
        }
    }

    private static String xsType( String sqlType ) {
        String t = sqlType.toUpperCase();
        // The suffix test also catches SMALLINT, BIGINT and TINYINT.
        if ( t.endsWith( "INT" ) || t.equals( "INTEGER" ) ) {
            return "xs:integer";
        }
        if ( t.equals( "DOUBLE" ) || t.equals( "FLOAT" ) || t.equals( "REAL" ) || t.equals( "NUMERIC" )
             || t.equals( "DECIMAL" ) ) {
            return "xs:double";
        }
        if ( t.equals( "DATE" ) || t.equals( "TIMESTAMP" ) ) {
            // TIMESTAMP maps to xs:date as well. Any name not listed here, TIME for example,
            // becomes xs:string.
            return "xs:date";
        }
        if ( t.equals( "BOOLEAN" ) || t.equals( "BIT" ) ) {
            return "xs:boolean";
        }
        return "xs:string";
    }

    /**
     * @return the property's MappingField
     */
    private static Element property( Element seq, String name, String type, String field, String sqlType ) {
        Element e = append( seq, "xs:element" );
        e.setAttribute( "name", name );
        e.setAttribute( "type", type );
        return mapping( append( append( append( e, "xs:annotation" ), "xs:appinfo" ), "deegreewfs:Content" ), field,
                        sqlType );
    }

    private static Element mapping( Element parent, String field, String type ) {
        Element e = append( parent, "deegreewfs:MappingField" );
        e.setAttribute( "field", field );
        e.setAttribute( "type", type );
        return e;
    }

    private static Element append( Element parent, String name ) {
        // The prefix before the first colon is resolved in deegree's common namespace context. A
        // name without a colon makes substring throw.
        String ns = CommonNamespaces.getNamespaceContext().getNamespaceURI( name.substring( 0, name.indexOf( ':' ) ) );
        Element e = parent.getOwnerDocument().createElementNS( ns, name );
        parent.appendChild( e );
        return e;
    }

    @Override
    public String toString() {
        return name;
    }
}
