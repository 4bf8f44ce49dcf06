/*
 * Shows the coverage offerings of a WCS configuration as a single-selection list of their trimmed
 * names. setContent must run first: it finds wcs:ContentMetadata and collects its
 * wcs:CoverageOfferingBrief children into elements, whose order matches the list's, so a list
 * index selects a DOM element. Edit and remove work on the selected index and change the shared
 * DOM in conf. Add copies the chosen file next to the configuration, imports a template offering
 * that names it, appends it and opens it for editing. Errors from any action are reported through
 * GuiUtils.unknownError.
 */
package de.mellezo.deejump.owsconfig.ui;

import com.vividsolutions.jump.util.Blackboard;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Lists the coverage offerings of a WCS configuration. Edit and remove change the document in conf; a coverage's
 * description file (named by deegreewcs:Configuration, relative to the configuration's folder) is only noted in
 * filesToDelete. Add copies a chosen description file into the coverages folder.
 */
public class CoveragePanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -4410867301571460283L;

    private static final ILogger LOG = LoggerFactory.getLogger( CoveragePanel.class );

    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /** the WCS configuration being edited */
    public XMLFragment conf;

    /** the file of the configuration */
    public File confLocation;

    /** description files of removed coverages, relative to the configuration's folder */
    public List<File> filesToDelete = new LinkedList<File>();

    public JList coverages = new JList();

    /**
     * Kept in step with content's children and with the list rows, so one index is valid in both.
     */
    private List<Element> elements = new LinkedList<Element>();

    private Element content;

    private Blackboard blackboard;

    private JButton add = new JButton( I18N.get( "General.add" ) );

    private JButton edit = new JButton( I18N.get( "General.edit" ) );

    private JButton remove = new JButton( I18N.get( "General.remove" ) );

    /**
     * editing enables only edit and remove; add is always enabled.
     */
    public CoveragePanel( boolean editing, Blackboard blackboard ) {
        this.blackboard = blackboard;
        edit.setEnabled( editing );
        remove.setEnabled( editing );
        add.addActionListener( this );
        edit.addActionListener( this );
        remove.addActionListener( this );
        coverages.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.fill = GridBagConstraints.BOTH;
        gb.weighty = 1;
        add( GuiUtils.addWithSize( new JScrollPane( coverages ), 300, 0 ), gb );
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.anchor = GridBagConstraints.NORTH;
        JPanel p = GuiUtils.makeColumn( gb, add, edit, remove );
        ++gb.gridx;
        gb.fill = GridBagConstraints.NONE;
        add( p, gb );
    }

    /**
     * @param conf
     *            a WCS configuration, must have wcs:ContentMetadata
     * @param location
     *            its file
     */
    public void setContent( XMLFragment conf, File location )
                            throws XMLParsingException {
        // Resolved before any field is assigned, so a missing wcs:ContentMetadata throws and
        // leaves the previous content in place.
        content = XMLTools.getRequiredElement( conf.getRootElement(), "wcs:ContentMetadata", nsContext );
        this.conf = conf;
        confLocation = location;
        filesToDelete.clear();
        elements = XMLTools.getElements( content, "wcs:CoverageOfferingBrief", nsContext );
        update( 0 );
    }

    /**
     * A name that can't be read is listed as an empty string, so rows stay aligned with elements.
     */
    private void update( int selected ) {
        Vector<String> names = new Vector<String>();
        for ( Element e : elements ) {
            try {
                names.add( XMLTools.getNodeAsString( e, "wcs:name", nsContext, "" ).trim() );
            } catch ( XMLParsingException ex ) {
                names.add( "" );
            }
        }
        coverages.setListData( names );
        // Clamps the selection to the last row: removing index 2 of three leaves two rows and
        // selects min(2, 1) = 1; an empty list gives -1, which selects nothing.
        coverages.setSelectedIndex( Math.min( selected, names.size() - 1 ) );
    }

    private void editCoverage( int i ) {
        EditCoveragePanel panel = new EditCoveragePanel();
        panel.setConf( elements.get( i ) );
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setTitle( I18N.get( "CoveragePanel.editcoverage" ) );
        dlg.setVisible( true );
        // The panel's fields are written back only when the dialog was closed with OK; the list is
        // refreshed to show a changed name.
        if ( dlg.clickedOk ) {
            panel.storeFields();
            update( i );
        }
    }

    private void removeCoverage( int i )
                            throws XMLParsingException {
        Element e = elements.remove( i );
        // The description file is recorded by its trimmed text, a path relative to the
        // configuration's folder; an offering without deegreewcs:Configuration records nothing.
        String file = XMLTools.getNodeAsString( e, "deegreewcs:Configuration", nsContext, null );
        if ( file != null ) {
            filesToDelete.add( new File( file.trim() ) );
        }
        // Detaches the element from the DOM after it left elements, keeping both in step.
        content.removeChild( e );
        update( i );
    }

    /**
     * Copies the chosen description file into the coverages folder and adds a coverage made from the template's,
     * naming that file; then opens it for editing.
     */
    private void addCoverage()
                            throws IOException, SAXException, XMLParsingException {
        // The blackboard remembers the last folder, so the next chooser opens there.
        JFileChooser chooser = new JFileChooser( (String) blackboard.get( "CoveragePanel.lastdir" ) );
        if ( chooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
            return;
        }
        File f = chooser.getSelectedFile();
        blackboard.put( "CoveragePanel.lastdir", f.getParent() );
        // The coverages folder sits beside the configuration file, which is why confLocation must
        // be set by setContent first.
        File dir = new File( confLocation.getAbsoluteFile().getParentFile(), "coverages" );
        File target = new File( dir, f.getName() );
        // a file already in place is not copied onto itself
        if ( !target.getCanonicalFile().equals( f.getCanonicalFile() ) ) {
            dir.mkdirs();
            GuiUtils.writeURL( new FileOutputStream( target ), f.toURI().toURL() );
        }
        // A file removed earlier and now added again is no longer marked for deletion; this
        // matches only when the removed entry read exactly "coverages/" plus this name.
        filesToDelete.remove( new File( "coverages/" + f.getName() ) );

        String tpl = "/de/mellezo/deejump/owsconfig/wcstemplate.xml";
        XMLFragment template = new XMLFragment( CoveragePanel.class.getResource( tpl ) );
        Element e = XMLTools.getRequiredElement( template.getRootElement(),
                                                 "wcs:ContentMetadata/wcs:CoverageOfferingBrief", nsContext );
        // The template node belongs to another document, so it is imported as a deep copy before
        // it can be appended to content.
        e = (Element) content.getOwnerDocument().importNode( e, true );
        Element file = XMLTools.getRequiredElement( e, "deegreewcs:Configuration", nsContext );
        file.setTextContent( "coverages/" + f.getName() );
        content.appendChild( e );
        elements.add( e );
        update( elements.size() - 1 );
        // The new offering is selected and then opened in the edit dialog at once.
        editCoverage( elements.size() - 1 );
    }

    public void actionPerformed( ActionEvent e ) {
        // With no selection the index is -1, so edit and remove do nothing.
        int i = coverages.getSelectedIndex();
        try {
            if ( e.getSource() == add ) {
                addCoverage();
            }
            if ( e.getSource() == edit && i != -1 ) {
                editCoverage( i );
            }
            if ( e.getSource() == remove && i != -1 ) {
                removeCoverage( i );
            }
        } catch ( IOException ex ) {
            GuiUtils.unknownError( LOG, ex, this );
        } catch ( SAXException ex ) {
            GuiUtils.unknownError( LOG, ex, this );
        } catch ( XMLParsingException ex ) {
            GuiUtils.unknownError( LOG, ex, this );
        }
    }

    @Override
    public String toString() {
        return I18N.get( "CoveragePanel.name" );
    }
}
