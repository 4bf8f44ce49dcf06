// Stand-in for the OGC web service servlet of the deegree library, which no registry serves. The service
// template's web.xml names it; it answers GetCapabilities with the service's configuration document.
package org.deegree.enterprise.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OWSServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private File configuration;

    @Override
    public void init()
                            throws ServletException {
        String service = getInitParameter( "services" );
        configuration = new File( getServletContext().getRealPath( "/WEB-INF/conf/" + service ), service
                                                                                                 + "_configuration.xml" );
    }

    private static String parameter( HttpServletRequest request, String name ) {
        for ( String key : request.getParameterMap().keySet() ) {
            if ( key.equalsIgnoreCase( name ) ) {
                return request.getParameter( key );
            }
        }
        return null;
    }

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
                            throws IOException {
        String req = parameter( request, "REQUEST" );
        if ( "GetCapabilities".equalsIgnoreCase( req ) ) {
            response.setContentType( "text/xml" );
            Files.copy( configuration.toPath(), response.getOutputStream() );
        } else {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Unsupported request: " + req );
        }
    }
}
