/*
 * Reports the configured database connections to the client as plain key=value lines.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.CfgServlet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;

public class DescribeEnvironment {

    /**
     * @param response
     * @param config
     * @throws IOException
     */
    public void perform( ServletResponse response, CfgServlet.Config config )
                            throws IOException {
        PrintWriter out = new PrintWriter( new BufferedWriter( response.getWriter() ) );

        // Each database block, with its address, user and password, is written only when its
        // address is configured; with neither configured, the response body is empty.
        if ( config.postgisaddress != null ) {
            out.println( "postgisurl=" + config.postgisaddress );
            out.println( "postgisuser=" + config.postgisuser );
            out.println( "postgispass=" + config.postgispassword );
        }

        if ( config.oracleaddress != null ) {
            out.println( "oracleurl=" + config.oracleaddress );
            out.println( "oracleuser=" + config.oracleuser );
            out.println( "oraclepass=" + config.oraclepassword );
        }

        out.close();
    }

}
