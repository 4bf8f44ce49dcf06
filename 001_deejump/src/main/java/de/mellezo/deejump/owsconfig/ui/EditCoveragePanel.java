/*
 * Lets the user edit one coverage entry of a WCS configuration in place. A form shows the
 * description, name and label child elements of a DOM element. A button opens a bounding box
 * dialog for that element's wcs:lonLatEnvelope. setConf must be called before storeFields or
 * before the button is used, because both work on the shared conf element. setConf copies the
 * element text into the fields, storeFields writes the trimmed field text back into the same
 * nodes, and a confirmed envelope dialog writes its corners straight into the gml:pos elements.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.model.spatialschema.Envelope;
import org.deegree.model.spatialschema.GeometryFactory;
import org.deegree.ogcbase.CommonNamespaces;
import org.deegree.ogcbase.OGCDocument;
import org.deegree.ogcwebservices.LonLatEnvelope;
import org.deegree.ogcwebservices.OGCWebServiceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EditCoveragePanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 3909757349162224575L;

    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    private static final ILogger LOG = LoggerFactory.getLogger( EditCoveragePanel.class );

    private Element conf;

    private JTextField description;

    private JTextField name;

    private JTextField label;

    private JButton editEnvelope;

    /**
     * Places the three labels in the first grid column, in rows 0 to 2. The envelope button goes
     * in row 3, and the text fields go in the next column beside their labels.
     */
    public EditCoveragePanel() {
        GridBagConstraints gb = GuiUtils.initPanel( this );

        description = new JTextField( 20 );
        name = new JTextField( 20 );
        label = new JTextField( 20 );
        editEnvelope = new JButton( I18N.get( "EditCoveragePanel.editenvelope" ) );
        editEnvelope.addActionListener( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "EditCoveragePanel.description" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "EditCoveragePanel.name" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "EditCoveragePanel.label" ) ), gb );
        ++gb.gridy;
        // The button spans both columns and is centred under the form. The width is reset to 1
        // afterwards so that each text field takes only one cell.
        gb.gridwidth = 2;
        gb.anchor = GridBagConstraints.CENTER;
        add( editEnvelope, gb );
        gb.anchor = GridBagConstraints.WEST;
        gb.gridwidth = 1;
        gb.fill = GridBagConstraints.HORIZONTAL;

        ++gb.gridx;
        // gridy is reset to 0 so that the fields line up with the labels placed above, row by row.
        gb.gridy = 0;
        add( description, gb );
        ++gb.gridy;
        add( name, gb );
        ++gb.gridy;
        add( label, gb );
    }

    /**
     * Replaces the element being edited and refreshes all three fields from it. A missing child
     * element gives an empty field rather than an error.
     */
    public void setConf( Element conf ) {
        this.conf = conf;
        fillField( "wcs:description", description );
        fillField( "wcs:name", name );
        fillField( "wcs:label", label );
    }

    /**
     * Each field is stored on its own, so a missing element is reported through
     * GuiUtils.unknownError and the remaining fields are still written. conf must have been set
     * first.
     */
    public void storeFields() {
        storeField( "wcs:description", description );
        storeField( "wcs:name", name );
        storeField( "wcs:label", label );
    }

    private void fillField( String path, JTextField field ) {
        try {
            // The text is trimmed for display, e.g. "  roads " shows as "roads".
            String s = XMLTools.getRequiredNodeAsString( conf, path, nsContext );
            field.setText( s.trim() );
        } catch (XMLParsingException e) {
            field.setText( "" );
        }
    }

    private void storeField( String path, JTextField field ) {
        try {
            Node n = XMLTools.getRequiredNode( conf, path, nsContext );
            // setTextContent replaces all existing content of the node with the trimmed field
            // text.
            n.setTextContent( field.getText().trim() );
        } catch (XMLParsingException e) {
            GuiUtils.unknownError( LOG, e, null );
        }
    }

    public void actionPerformed( ActionEvent e ) {
        if ( e.getSource() == editEnvelope ) {
            try {
                // The envelope is parsed into a LonLatEnvelope and then turned into an Envelope
                // with a null coordinate system, which seeds the dialog.
                Element elem = XMLTools.getElement( conf, "wcs:lonLatEnvelope", nsContext );
                LonLatEnvelope env = OGCDocument.parseLonLatEnvelope( elem );
                Envelope bb = GeometryFactory.createEnvelope( env.getMin().getPosition(), env.getMax().getPosition(),
                                                              null );
                BBoxPanel dlg = new BBoxPanel( bb );
                dlg.setLocationRelativeTo( this );
                dlg.setVisible( true );

                // If the dialog is cancelled, the XML is left unchanged.
                if ( dlg.okPressed() ) {
                    bb = dlg.getBBox();
                    // The first gml:pos holds the min corner and the second the max, each written
                    // as "x y", e.g. "5.0 50.0".
                    Element min = XMLTools.getElement( elem, "gml:pos[1]", nsContext );
                    Element max = XMLTools.getElement( elem, "gml:pos[2]", nsContext );
                    min.setTextContent( "" + bb.getMin().getX() + " " + bb.getMin().getY() );
                    max.setTextContent( "" + bb.getMax().getX() + " " + bb.getMax().getY() );
                }

            } catch (XMLParsingException e1) {
                // Both parse failures are reported the same way, with no parent component. The
                // dialog is not shown when parsing fails before it opens.
                GuiUtils.unknownError( LOG, e1, null );
            } catch (OGCWebServiceException e1) {
                GuiUtils.unknownError( LOG, e1, null );
            }
        }
    }

}
