// Stand-in for the deegree library's class (not served by any registry), written for this project.
// The contents of a shapefile as read by ShapeFileReader: geometries and dBase records, aligned by index.
package org.deegree.io.shpapi.shape_new;

import java.util.List;

import org.deegree.io.dbaseapi.DBaseField;

import com.vividsolutions.jts.geom.Geometry;

public class ShapeFile {

    private final List<Geometry> geometries;

    private final List<DBaseField> fields;

    private final List<Object[]> records;

    ShapeFile( List<Geometry> geometries, List<DBaseField> fields, List<Object[]> records ) {
        this.geometries = geometries;
        this.fields = fields;
        this.records = records;
    }

    /**
     * @return one geometry per record, null for a null shape
     */
    public List<Geometry> getGeometries() {
        return geometries;
    }

    public List<DBaseField> getFields() {
        return fields;
    }

    /**
     * @return one value array per record, in the order of getFields(): String (C), Long or Double (N, F;
     *         Double when the field has decimals), java.util.Date (D), Boolean (L), null when blank
     */
    public List<Object[]> getRecords() {
        return records;
    }
}
