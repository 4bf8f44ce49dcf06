/*
 * Shows four service metadata texts of a WFS configuration document as labelled text fields and
 * writes edits back into that document. setConf must come first: it keeps the document and fills
 * each field from ows:ServiceIdentification. storeFields later writes the trimmed field texts into
 * the same DOM, so the caller's XMLFragment holds the changes.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;

/**
 * Panel for editing the service metadata (ows:ServiceIdentification) of a WFS configuration.
 */
public class WFSPropertiesPanel extends JPanel {

    private static final long serialVersionUID = 1417587484372934117L;

    /**
     * Resolves the ows: prefix in the paths that path() builds.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    private static final ILogger LOG = LoggerFactory.getLogger( WFSPropertiesPanel.class );

    /**
     * Parallel to KEYS and fields: index i pairs an element name, its label key and its text
     * field, so the arrays must keep the same length and order.
     */
    private static final String[] PATHS = { "Title", "Abstract", "Fees", "AccessConstraints" };

    private static final String[] KEYS = { "WMSPropertiesPanel.title", "WMSPropertiesPanel.abstractField",
                                           "WMSPropertiesPanel.fees", "WMSPropertiesPanel.accessConstraints" };

    private XMLFragment conf;

    /**
     * the text fields of title, abstract, fees and access constraints
     */
    public final JTextField[] fields = new JTextField[PATHS.length];

    public WFSPropertiesPanel() {
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        for ( int i = 0; i < PATHS.length; ++i ) {
            fields[i] = new JTextField( 30 );
            gb.gridx = 0;
            add( new JLabel( I18N.get( KEYS[i] ) ), gb );
            gb.gridx = 1;
            add( fields[i], gb );
            ++gb.gridy;
        }
    }

    /**
     * accepts a XMLFragment containing the wfs configuration
     * 
     * @param doc
     */
    public void setConf( XMLFragment doc ) {
        conf = doc;
        for ( int i = 0; i < PATHS.length; ++i ) {
            try {
                // A missing element yields the empty default. A parse error is logged and shown to
                // the user, and the loop goes on with the next field.
                fields[i].setText( XMLTools.getNodeAsString( conf.getRootElement(), path( i ), nsContext, "" ).trim() );
            } catch ( XMLParsingException e ) {
                GuiUtils.unknownError( LOG, e, null );
            }
        }
    }

    /**
     * store the data in the text fields to the document
     */
    public void storeFields() {
        for ( int i = 0; i < PATHS.length; ++i ) {
            try {
                // Each field is written into the element found at its path. A failure on one field
                // is reported, and the remaining fields are still stored.
                XMLTools.setNodeValue( XMLTools.getRequiredElement( conf.getRootElement(), path( i ), nsContext ),
                                       fields[i].getText().trim() );
            } catch ( XMLParsingException e ) {
                GuiUtils.unknownError( LOG, e, null );
            }
        }
    }

    private static String path( int i ) {
        // For i = 1 this gives ows:ServiceIdentification/ows:Abstract, which is evaluated against
        // the document's root element.
        return "ows:ServiceIdentification/ows:" + PATHS[i];
    }

    @Override
    public String toString() {
        return I18N.get( "WMSPropertiesPanel.panelname" );
    }
}
