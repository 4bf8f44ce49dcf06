// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.feature;

import java.util.ArrayList;
import java.util.List;

public class FeatureSchema {

    private final List<String> names = new ArrayList<String>();

    private final List<AttributeType> types = new ArrayList<AttributeType>();

    public void addAttribute( String name, AttributeType type ) {
        names.add( name );
        types.add( type );
    }

    public int getAttributeCount() {
        return names.size();
    }

    public String getAttributeName( int index ) {
        return names.get( index );
    }

    public AttributeType getAttributeType( int index ) {
        return types.get( index );
    }

    /** The index of the named attribute; -1 if the schema has none of that name. */
    public int getAttributeIndex( String name ) {
        return names.indexOf( name );
    }

    /** The index of the first GEOMETRY attribute; -1 if there is none. */
    public int getGeometryIndex() {
        return types.indexOf( AttributeType.GEOMETRY );
    }
}
