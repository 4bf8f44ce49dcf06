/*
 * Shows a WMS configuration document in a Swing form and writes edits back into that same DOM.
 * setConf copies text nodes under Service into text fields. It also reads the GetMap,
 * GetFeatureInfo, GetLegendGraphic and Exception sections into check boxes and format lists.
 * storeFields writes the fields back in place, then deletes and rebuilds those request and
 * exception elements from the current panel state. Each format kind keeps two lists: the selected
 * formats and the remaining choices, which actionPerformed lets the user move between in a dialog.
 * setConf must run before storeFields, because both dereference conf.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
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
import org.w3c.dom.Element;

/**
 * Panel for editing the service metadata and the supported requests and formats of a WMS configuration.
 */
public class WMSPropertiesPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -2395167805370773114L;

    /**
     * Every XPath lookup in this panel uses this context; the paths themselves carry no prefixes.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    private static final ILogger LOG = LoggerFactory.getLogger( WMSPropertiesPanel.class );

    /**
     * Set by setConf and edited in place by storeFields, so callers see the changes in the
     * document they passed in; until setConf runs it is null.
     */
    private XMLFragment conf;

    private JTextField name;

    private JTextField title;

    private JTextField abstractField;

    private JTextField contactPerson;

    private JTextField contactOrganization;

    private JTextField contactPosition;

    private JTextField addressType;

    private JTextField address;

    private JTextField city;

    private JTextField state;

    private JTextField zip;

    private JTextField country;

    private JTextField phone;

    private JTextField fax;

    private JTextField mail;

    private JTextField fees;

    private JTextField accessConstraints;

    /**
     * storeFields writes a GetMap element when either this box or getMapPost is checked, and each
     * box adds its own Get or Post child under DCPType/HTTP.
     */
    private JCheckBox getMapGet;

    private JCheckBox getMapPost;

    /**
     * setConf only ever checks this box (when a GetFeatureInfo element exists) and never clears
     * it; getLegendGraphic behaves the same way.
     */
    private JCheckBox getFeatureInfo;

    private JCheckBox getLegendGraphic;

    /**
     * All four buttons share this panel as listener; actionPerformed tells them apart by event
     * source.
     */
    private JButton mapButton;

    private JButton infoButton;

    private JButton exceptionButton;

    private JButton legendButton;

    /**
     * Formats written as Format children of GetMap; holds the defaults below until setConf
     * replaces them with the document's own list.
     */
    private Vector<String> mapFormats = new Vector<String>();

    private Vector<String> infoFormats = new Vector<String>();

    private Vector<String> exceptionFormats = new Vector<String>();

    private Vector<String> legendFormats = new Vector<String>();

    /**
     * Formats offered in the dialog but not selected; with mapFormats it makes up the full choice
     * list, and the two are kept disjoint by setConf and actionPerformed.
     */
    private Vector<String> removedMapFormats = new Vector<String>();

    private Vector<String> removedInfoFormats = new Vector<String>();

    private Vector<String> removedExceptionFormats = new Vector<String>();

    private Vector<String> removedLegendFormats = new Vector<String>();

    public WMSPropertiesPanel() {
        mapFormats.add( "image/png" );
        mapFormats.add( "image/jpg" );
        mapFormats.add( "image/jpeg" );
        mapFormats.add( "image/gif" );
        mapFormats.add( "image/tif" );
        mapFormats.add( "image/bmp" );

        infoFormats.add( "application/vnd.ogc.gml" );
        infoFormats.add( "text/plain" );
        infoFormats.add( "text/html" );

        exceptionFormats.add( "application/vnd.ogc.se_xml" );
        exceptionFormats.add( "application/vnd.ogc.se_inimage" );
        exceptionFormats.add( "application/vnd.ogc.se_blank" );

        legendFormats.add( "image/png" );
        legendFormats.add( "image/jpg" );
        legendFormats.add( "image/jpeg" );
        legendFormats.add( "image/gif" );
        legendFormats.add( "image/tif" );
        legendFormats.add( "image/bmp" );
        legendFormats.add( "image/svg+xml" );

        // init lays out the widgets that create builds, so create must run first.
        create();
        init();
    }

    /**
     * setup internal widgets
     */
    private void create() {
        name = new JTextField( 20 );
        title = new JTextField( 20 );
        abstractField = new JTextField( 20 );
        contactPerson = new JTextField( 20 );
        contactOrganization = new JTextField( 20 );
        contactPosition = new JTextField( 20 );
        addressType = new JTextField( 20 );
        address = new JTextField( 20 );
        city = new JTextField( 20 );
        state = new JTextField( 20 );
        zip = new JTextField( 20 );
        country = new JTextField( 20 );
        phone = new JTextField( 20 );
        fax = new JTextField( 20 );
        mail = new JTextField( 20 );
        // Unlike the other fields these get placeholder text and no column count; setConf replaces
        // the text, with an empty string when the node is absent.
        fees = new JTextField( "not filled in yet" );
        accessConstraints = new JTextField( "not filled in yet" );

        getMapGet = new JCheckBox( I18N.get( "WMSPropertiesPanel.getmapget" ) );
        getMapPost = new JCheckBox( I18N.get( "WMSPropertiesPanel.getmappost" ) );
        getFeatureInfo = new JCheckBox( I18N.get( "WMSPropertiesPanel.getfeatureinfo" ) );
        getLegendGraphic = new JCheckBox( I18N.get( "WMSPropertiesPanel.getlegendgraphic" ) );

        mapButton = new JButton( I18N.get( "WMSPropertiesButton.editformats" ) );
        infoButton = new JButton( I18N.get( "WMSPropertiesButton.editformats" ) );
        exceptionButton = new JButton( I18N.get( "WMSPropertiesButton.editexceptionformats" ) );
        legendButton = new JButton( I18N.get( "WMSPropertiesButton.editformats" ) );
        mapButton.addActionListener( this );
        infoButton.addActionListener( this );
        exceptionButton.addActionListener( this );
        legendButton.addActionListener( this );
    }

    /**
     * layout the widgets
     */
    private void init() {
        // Labels and check boxes go into the first column one row apart; the fields are placed in
        // the next column later.
        GridBagConstraints gb = GuiUtils.initPanel( this );

        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.name" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.title" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.abstractField" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.contactPerson" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.contactOrganization" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.contactPosition" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.addressType" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.address" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.city" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.state" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.zip" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.country" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.phone" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.fax" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.mail" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.fees" ) ), gb );
        gb.gridy++;
        add( new JLabel( I18N.get( "WMSPropertiesPanel.accessConstraints" ) ), gb );
        gb.gridy++;
        add( getMapGet, gb );
        gb.gridy++;
        add( getMapPost, gb );
        gb.gridy++;
        add( getFeatureInfo, gb );
        gb.gridy++;
        add( getLegendGraphic, gb );
        // gridy is reset to 0 so each field lands on its label's row, which holds as long as the
        // label column also started at row 0: name at row 0 through accessConstraints at row 16.
        gb.gridx++;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.HORIZONTAL;

        add( name, gb );
        gb.gridy++;
        add( title, gb );
        gb.gridy++;
        add( abstractField, gb );
        gb.gridy++;
        add( contactPerson, gb );
        gb.gridy++;
        add( contactOrganization, gb );
        gb.gridy++;
        add( contactPosition, gb );
        gb.gridy++;
        add( addressType, gb );
        gb.gridy++;
        add( address, gb );
        gb.gridy++;
        add( city, gb );
        gb.gridy++;
        add( state, gb );
        gb.gridy++;
        add( zip, gb );
        gb.gridy++;
        add( country, gb );
        gb.gridy++;
        add( phone, gb );
        gb.gridy++;
        add( fax, gb );
        gb.gridy++;
        add( mail, gb );
        gb.gridy++;
        add( fees, gb );
        gb.gridy++;
        add( accessConstraints, gb );
        gb.gridy++;
        gb.fill = GridBagConstraints.NONE;
        gb.anchor = GridBagConstraints.CENTER;

        // Counting from row 0, mapButton is at row 17 beside the GetMap GET box, and row 18 (the
        // POST box) is skipped by the double increment. infoButton lands at 19 and legendButton at
        // 20, next to their boxes. exceptionButton drops back to column 0 at row 21, since there
        // is no exception check box.
        add( mapButton, gb );
        gb.gridy++;
        gb.gridy++;
        add( infoButton, gb );
        gb.gridy++;
        add( legendButton, gb );
        gb.gridy++;
        gb.gridx = 0;
        add( exceptionButton, gb );
    }

    /**
     * accepts a XMLFragment containing the wms configuration
     * 
     * @param doc
     */
    public void setConf( XMLFragment doc ) {
        // conf is assigned first because fillField reads it.
        conf = doc;
        fillField( "Service/Name", name );
        fillField( "Service/Title", title );
        fillField( "Service/Abstract", abstractField );
        fillField( "Service/ContactInformation/ContactPersonPrimary/ContactPerson", contactPerson );
        fillField( "Service/ContactInformation/ContactPersonPrimary/ContactOrganization", contactOrganization );
        fillField( "Service/ContactInformation/ContactPosition", contactPosition );
        fillField( "Service/ContactInformation/ContactAddress/AddressType", addressType );
        fillField( "Service/ContactInformation/ContactAddress/Address", address );
        fillField( "Service/ContactInformation/ContactAddress/City", city );
        fillField( "Service/ContactInformation/ContactAddress/StateOrProvince", state );
        fillField( "Service/ContactInformation/ContactAddress/PostCode", zip );
        fillField( "Service/ContactInformation/ContactAddress/Country", country );
        fillField( "Service/ContactInformation/ContactVoiceTelephone", phone );
        fillField( "Service/ContactInformation/ContactFacsimileTelephone", fax );
        fillField( "Service/ContactInformation/ContactElectronicMailAddress", mail );
        fillField( "Service/Fees", fees );
        fillField( "Service/AccessConstraints", accessConstraints );

        // Each section has its own try, so a parse error in one section is reported and the rest
        // still load.
        try {
            Element req = XMLTools.getElement( conf.getRootElement(), "Capability/Request/GetMap", nsContext );
            // If the element is absent, the list, its removed counterpart and the check box keep
            // their current state.
            if ( req != null ) {
                String[] formats = XMLTools.getNodesAsStrings( req, "Format", nsContext );
                // The old selection moves into the removed list, and each document format is then
                // taken out of it. Example: defaults plus a document listing " IMAGE/PNG" and
                // "image/svg+xml" give mapFormats [image/png, image/svg+xml] and removed
                // [image/jpg, image/jpeg, image/gif, image/tif, image/bmp]. Formats unknown to the
                // defaults are still kept.
                removedMapFormats.addAll( mapFormats );
                mapFormats.clear();
                for ( String f : formats ) {
                    // Lowercasing and trimming let a document value match the default strings, so
                    // remove finds it.
                    f = f.toLowerCase().trim();
                    mapFormats.add( f );
                    removedMapFormats.remove( f );
                }
                // The box reflects whether a DCPType/HTTP/Get child exists, not just whether
                // GetMap exists.
                getMapGet.setSelected( XMLTools.getElement( req, "DCPType/HTTP/Get", nsContext ) != null );
            }
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }

        try {
            // GetMap is looked up again so a failure in the block above does not stop the POST box
            // from being set.
            Element req = XMLTools.getElement( conf.getRootElement(), "Capability/Request/GetMap", nsContext );
            if ( req != null ) {
                getMapPost.setSelected( XMLTools.getElement( req, "DCPType/HTTP/Post", nsContext ) != null );
            }
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }

        try {
            Element req = XMLTools.getElement( conf.getRootElement(), "Capability/Request/GetFeatureInfo", nsContext );
            if ( req != null ) {
                String[] formats = XMLTools.getNodesAsStrings( req, "Format", nsContext );
                removedInfoFormats.addAll( infoFormats );
                infoFormats.clear();
                for ( String f : formats ) {
                    f = f.toLowerCase().trim();
                    infoFormats.add( f );
                    removedInfoFormats.remove( f );
                }
                // Presence of the element alone checks the box, whatever its DCP children are.
                getFeatureInfo.setSelected( true );
            }
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }

        try {
            Element req = XMLTools.getElement( conf.getRootElement(), "Capability/Request/GetLegendGraphic", nsContext );
            if ( req != null ) {
                String[] formats = XMLTools.getNodesAsStrings( req, "Format", nsContext );
                removedLegendFormats.addAll( legendFormats );
                legendFormats.clear();
                for ( String f : formats ) {
                    f = f.toLowerCase().trim();
                    legendFormats.add( f );
                    removedLegendFormats.remove( f );
                }
                getLegendGraphic.setSelected( true );
            }
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }

        try {
            // Exception has no check box; only its two format lists are updated.
            Element ex = XMLTools.getElement( conf.getRootElement(), "Capability/Exception", nsContext );
            if ( ex != null ) {
                String[] formats = XMLTools.getNodesAsStrings( ex, "Format", nsContext );
                removedExceptionFormats.addAll( exceptionFormats );
                exceptionFormats.clear();
                for ( String f : formats ) {
                    f = f.toLowerCase().trim();
                    exceptionFormats.add( f );
                    removedExceptionFormats.remove( f );
                }
            }
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }
    }

    /**
     * fill a text field with the string content of a node
     * 
     * @param path
     * @param field
     */
    private void fillField( String path, JTextField field ) {
        try {
            // A missing or unreadable node lands in the catch, and the field is cleared instead of
            // keeping text from an earlier configuration.
            String s = XMLTools.getRequiredNodeAsString( conf.getRootElement(), path, nsContext );
            field.setText( s.trim() );
        } catch ( XMLParsingException e ) {
            field.setText( "" );
        }
    }

    /**
     * update a node's string content from a text field
     * 
     * @param path
     * @param field
     */
    private void storeField( String path, JTextField field ) {
        try {
            // Only existing elements are updated and none are created, so a path missing from the
            // document is reported and that one value is not saved; the other fields are
            // unaffected.
            Element e = XMLTools.getRequiredElement( conf.getRootElement(), path, nsContext );
            XMLTools.setNodeValue( e, field.getText().trim() );
        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }
    }

    /**
     * store the data in the text fields and check boxes to the document, also consider the formats for map,
     * featureInfo, legends and exceptions
     */
    public void storeFields() {
        // The Service values are written before the try below, so they are saved even if the
        // request rebuild fails.
        storeField( "Service/Name", name );
        storeField( "Service/Title", title );
        storeField( "Service/Abstract", abstractField );
        storeField( "Service/ContactInformation/ContactPersonPrimary/ContactPerson", contactPerson );
        storeField( "Service/ContactInformation/ContactPersonPrimary/ContactOrganization", contactOrganization );
        storeField( "Service/ContactInformation/ContactPosition", contactPosition );
        storeField( "Service/ContactInformation/ContactAddress/AddressType", addressType );
        storeField( "Service/ContactInformation/ContactAddress/Address", address );
        storeField( "Service/ContactInformation/ContactAddress/City", city );
        storeField( "Service/ContactInformation/ContactAddress/StateOrProvince", state );
        storeField( "Service/ContactInformation/ContactAddress/PostCode", zip );
        storeField( "Service/ContactInformation/ContactAddress/Country", country );
        storeField( "Service/ContactInformation/ContactVoiceTelephone", phone );
        storeField( "Service/ContactInformation/ContactFacsimileTelephone", fax );
        storeField( "Service/ContactInformation/ContactElectronicMailAddress", mail );
        storeField( "Service/Fees", fees );
        storeField( "Service/AccessConstraints", accessConstraints );

        try {
            // Both OnlineResource and Capability/Request must exist; if either is missing, the
            // catch skips all request and exception rebuilding.
            Element onlineResource = XMLTools.getRequiredElement( conf.getRootElement(), "Service/OnlineResource",
                                                                 nsContext );
            Element req = XMLTools.getRequiredElement( conf.getRootElement(), "Capability/Request", nsContext );

            // clean up the elements
            Element e = XMLTools.getElement( req, "GetMap", nsContext );
            if ( e != null ) {
                e.getParentNode().removeChild( e );
            }

            e = XMLTools.getElement( req, "GetFeatureInfo", nsContext );
            if ( e != null ) {
                e.getParentNode().removeChild( e );
            }

            e = XMLTools.getElement( req, "GetLegendGraphic", nsContext );
            if ( e != null ) {
                e.getParentNode().removeChild( e );
            }

            // When neither GetMap box is checked, no GetMap element is written at all, even though
            // mapFormats stays in the panel.
            if ( getMapGet.isSelected() || getMapPost.isSelected() ) {

                e = XMLTools.appendElement( req, null, "GetMap" );
                for ( String f : mapFormats ) {
                    XMLTools.appendElement( e, null, "Format", f );
                }

                // e is reused and ends up pointing at the new HTTP element. The Get and Post
                // appends below depend on that, and they can only run when this block has run,
                // because they test the same boxes.
                e = XMLTools.appendElement( e, null, "DCPType" );
                e = XMLTools.appendElement( e, null, "HTTP" );
            }

            if ( getMapGet.isSelected() ) {
                // Each method gets its own deep copy, because appending the original DOM node
                // would move it out of Service.
                XMLTools.appendElement( e, null, "Get" ).appendChild( onlineResource.cloneNode( true ) );
            }
            if ( getMapPost.isSelected() ) {
                XMLTools.appendElement( e, null, "Post" ).appendChild( onlineResource.cloneNode( true ) );
            }

            // GetFeatureInfo and GetLegendGraphic are always written with a GET binding only.
            if ( getFeatureInfo.isSelected() ) {
                e = XMLTools.appendElement( req, null, "GetFeatureInfo" );
                for ( String f : infoFormats ) {
                    XMLTools.appendElement( e, null, "Format", f );
                }
                e = XMLTools.appendElement( e, null, "DCPType" );
                e = XMLTools.appendElement( e, null, "HTTP" );
                XMLTools.appendElement( e, null, "Get" ).appendChild( onlineResource.cloneNode( true ) );
            }

            if ( getLegendGraphic.isSelected() ) {
                e = XMLTools.appendElement( req, null, "GetLegendGraphic" );
                for ( String f : legendFormats ) {
                    XMLTools.appendElement( e, null, "Format", f );
                }
                e = XMLTools.appendElement( e, null, "DCPType" );
                e = XMLTools.appendElement( e, null, "HTTP" );
                XMLTools.appendElement( e, null, "Get" ).appendChild( onlineResource.cloneNode( true ) );
            }

            // The Exception element is replaced rather than merged, so formats dropped in the
            // dialog disappear from the document.
            e = XMLTools.getElement( conf.getRootElement(), "Capability/Exception", nsContext );
            if ( e != null ) {
                e.getParentNode().removeChild( e );
            }

            // Capability must exist. The Exception element is written unconditionally, so an empty
            // exceptionFormats list yields an Exception element with no Format children.
            e = XMLTools.getRequiredElement( conf.getRootElement(), "Capability", nsContext );
            e = XMLTools.appendElement( e, null, "Exception" );
            for ( String f : exceptionFormats ) {
                XMLTools.appendElement( e, null, "Format", f );
            }

        } catch ( XMLParsingException e ) {
            GuiUtils.unknownError( LOG, e, null );
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent )
     */
    public void actionPerformed( ActionEvent e ) {
        // The dialog works on fresh copies, so the stored lists change only when OK is clicked.
        // For a source that is none of the four buttons, both lists stay empty.
        Vector<String> avail = new Vector<String>();
        Vector<String> selec = new Vector<String>();
        if ( e.getSource() == mapButton ) {
            selec.addAll( mapFormats );
            avail.addAll( removedMapFormats );
        }
        if ( e.getSource() == infoButton ) {
            selec.addAll( infoFormats );
            avail.addAll( removedInfoFormats );
        }
        if ( e.getSource() == exceptionButton ) {
            selec.addAll( exceptionFormats );
            avail.addAll( removedExceptionFormats );
        }
        if ( e.getSource() == legendButton ) {
            selec.addAll( legendFormats );
            avail.addAll( removedLegendFormats );
        }

        ListLeftRightPanel panel = new ListLeftRightPanel( selec, avail,
                                                           I18N.get( "WMSPropertiesPanel.editformatstitle" ) );
        // clickedOk is read as soon as setVisible returns; if it is false, the stored lists are
        // left as they were.
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setVisible( true );
        if ( dlg.clickedOk ) {
            if ( e.getSource() == mapButton ) {
                // Both lists of the pair are cleared and refilled from the dialog's vectors, so a
                // format the user moves across appears in exactly one of them.
                mapFormats.clear();
                removedMapFormats.clear();
                mapFormats.addAll( selec );
                removedMapFormats.addAll( avail );
            }
            if ( e.getSource() == infoButton ) {
                infoFormats.clear();
                removedInfoFormats.clear();
                infoFormats.addAll( selec );
                removedInfoFormats.addAll( avail );
            }
            if ( e.getSource() == exceptionButton ) {
                exceptionFormats.clear();
                removedExceptionFormats.clear();
                exceptionFormats.addAll( selec );
                removedExceptionFormats.addAll( avail );
            }
            if ( e.getSource() == legendButton ) {
                legendFormats.clear();
                removedLegendFormats.clear();
                legendFormats.addAll( selec );
                removedLegendFormats.addAll( avail );
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The panel identifies itself by its localized name wherever it is shown as a string.
        return I18N.get( "WMSPropertiesPanel.panelname" );
    }

}
