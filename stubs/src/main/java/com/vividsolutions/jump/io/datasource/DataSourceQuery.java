// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.io.datasource;

public class DataSourceQuery {

    private final DataSource dataSource;

    public DataSourceQuery( DataSource dataSource ) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
