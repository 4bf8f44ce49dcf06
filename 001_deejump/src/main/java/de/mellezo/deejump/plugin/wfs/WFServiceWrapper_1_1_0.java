package de.mellezo.deejump.plugin.wfs;

import com.vividsolutions.jump.workbench.WorkbenchContext;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.ui.DeeJUMPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.deegree.framework.xml.XMLParsingException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A WFS 1.1.0 at an address.
 */
public class WFServiceWrapper_1_1_0 {

    private final String url;

    /**
     * @param context
     *            the workbench the service serves (the wrapper asks nothing of it; may be null)
     * @param url
     *            the address of the WFS
     */
    public WFServiceWrapper_1_1_0( WorkbenchContext context, String url ) {
        this.url = url;
    }

    /**
     * Sends a request by HTTP GET.
     * 
     * @param parameters
     *            the KVP parameters but SERVICE, URL-encoded (REQUEST=GetFeature&amp;TYPENAME=...)
     * @return the root element of the XML answer
     * @throws IOException
     *             if the service cannot be reached
     * @throws DeeJUMPException
     *             if the service answers an HTTP error
     * @throws XMLParsingException
     *             if the answer is no XML
     */
    public Element request( String parameters )
                            throws IOException, DeeJUMPException, XMLParsingException {
        // An address without a query gets "?SERVICE=WFS&" and the parameters; one that already has
        // a "?" gets "&SERVICE=WFS&" instead.
        String address = url + ( url.contains( "?" ) ? "&" : "?" ) + "SERVICE=WFS&" + parameters;
        HttpURLConnection conn = (HttpURLConnection) new URL( address ).openConnection();
        // Asking for the code makes the connection and sends the request.
        int code = conn.getResponseCode();
        if ( code != HttpURLConnection.HTTP_OK ) {
            InputStream err = conn.getErrorStream();
            // The error stream is null when the server sent no body, so an empty message body is
            // used then.
            Scanner text = new Scanner( err == null ? new ByteArrayInputStream( new byte[0] ) : err, "UTF-8" );
            // "\\A" never matches after the start, so next() returns the whole body as one token.
            text.useDelimiter( "\\A" );
            throw new DeeJUMPException( I18N.get( "WFServiceWrapper_1_1_0.httperror", code,
                                                  text.hasNext() ? text.next() : "" ) );
        }
        InputStream in = conn.getInputStream();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing is needed for the namespace-qualified element names of WFS
            // answers.
            factory.setNamespaceAware( true );
            return factory.newDocumentBuilder().parse( in ).getDocumentElement();
        } catch ( SAXException e ) {
            throw new XMLParsingException( e.getLocalizedMessage(), e );
        } catch ( ParserConfigurationException e ) {
            throw new XMLParsingException( e.getLocalizedMessage(), e );
        } finally {
            // Closed on success and on a parse failure alike.
            in.close();
        }
    }
}
