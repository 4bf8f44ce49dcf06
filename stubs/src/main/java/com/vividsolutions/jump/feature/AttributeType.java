// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.feature;

public final class AttributeType {

    public static final AttributeType STRING = new AttributeType( "STRING" );

    public static final AttributeType INTEGER = new AttributeType( "INTEGER" );

    public static final AttributeType DOUBLE = new AttributeType( "DOUBLE" );

    public static final AttributeType DATE = new AttributeType( "DATE" );

    public static final AttributeType GEOMETRY = new AttributeType( "GEOMETRY" );

    private final String name;

    private AttributeType( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
