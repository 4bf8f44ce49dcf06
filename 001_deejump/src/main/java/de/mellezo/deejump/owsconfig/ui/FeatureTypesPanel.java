/*
 * Lists the feature types defined in the XML schema files of a WFS configuration's data
 * directories, and lets the user add, edit or remove them or edit the service metadata. setContent
 * resolves the data directories relative to the configuration file. setData then scans each .xsd
 * file in those directories and turns every top-level xs:element name into a FeatureType. These go
 * into the featureTypes vector, which also feeds the JList. Editing and removing rewrite the
 * selected type's schema file on disk, while adding appends the type returned by the dialog to the
 * list. The editing and adding flags decide which buttons are enabled.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.xml.transform.TransformerException;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FeatureTypesPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 5597790777986211453L;

    private static final ILogger LOG = LoggerFactory.getLogger( FeatureTypesPanel.class );

    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * Passed to NewFeatureTypePanel when adding. It is null when the panel is built with the
     * two-flag constructor.
     */
    private Vector<String> namespaces;

    /**
     * Filled by setData and changed in place by add and remove. After each change it is handed to
     * types.setListData so that the visible list matches it.
     */
    private Vector<FeatureType> featureTypes;

    public JList types;

    private JButton add;

    private JButton edit;

    private JButton remove;

    private JButton editMetadata;

    /**
     * The first directory from the last non-empty setData call, used as the default location for
     * new feature types. It stays null until setContent supplies at least one directory, because
     * the constructor scans an empty list.
     */
    private File defaultDataDir;

    /**
     * Used only by editMetadata, and null until setContent has run.
     */
    private XMLFragment conf;

    private boolean editing;

    private boolean adding;

    /**
     * When editing is true, edit, remove and metadata are enabled and add is disabled; when it is
     * false, only add is enabled. create runs on an empty directory list, so the list starts
     * empty. init must come after create, since it lays out the components that create builds.
     */
    public FeatureTypesPanel( Vector<String> namespaces, boolean editing ) {
        this.namespaces = namespaces;
        this.editing = editing;
        adding = !editing;
        featureTypes = new Vector<FeatureType>();
        create( new LinkedList<File>() );
        init();
    }

    /**
     * this(null, editing) first sets adding to !editing and applies it to the add button. The
     * given adding value then overrides it, and the button is updated again because create has
     * already run.
     */
    public FeatureTypesPanel( boolean editing, boolean adding ) {
        this( null, editing );
        this.adding = adding;
        add.setEnabled( adding );
    }

    /**
     * Data directories are resolved against the parent directory of the configuration file. For
     * example, location "conf/wfs.xml" with DataDirectory " featuretypes " gives the absolute
     * conf/featuretypes. With no DataDirectory entries, the parent directory itself is used. A
     * missing directory is created; if that fails, an error dialog is shown but the directory is
     * still returned, and setData later skips it because listFiles gives null.
     */
    public static LinkedList<File> getWFSDataDirs( XMLFragment conf, String location )
                            throws XMLParsingException {
        File parentDir = new File( location ).getAbsoluteFile().getParentFile();

        String[] datadirs = XMLTools.getNodesAsStrings( conf.getRootElement(),
                                                        "deegreewfs:deegreeParams/deegreewfs:DataDirectoryList/deegreewfs:DataDirectory",
                                                        nsContext );
        LinkedList<File> dirs = new LinkedList<File>();
        if ( datadirs.length == 0 ) {
            dirs.add( parentDir );
        } else {
            for ( String e : datadirs ) {
                File d = new File( parentDir.getAbsolutePath(), e.trim() );
                if ( !d.exists() ) {
                    if ( !d.mkdir() ) {
                        JOptionPane.showMessageDialog( null, I18N.get( "General.couldnotcreatedir", d.getName() ),
                                                       I18N.get( "General.io" ), JOptionPane.ERROR_MESSAGE );
                    }
                }
                dirs.add( d );
            }
        }
        return dirs;
    }

    /**
     * conf is stored before the directories are read. If reading them throws, conf is already
     * replaced but the feature type list keeps its old contents.
     */
    public void setContent( XMLFragment conf, String location )
                            throws XMLParsingException {
        this.conf = conf;
        setData( getWFSDataDirs( conf, location ) );
    }

    @SuppressWarnings("unchecked")
    private void setData( List<File> dirs ) {
        // Clearing first keeps repeated calls from adding duplicate entries.
        featureTypes.clear();
        // With an empty list, the previous default directory is kept.
        if ( dirs.size() > 0 ) {
            defaultDataDir = dirs.get( 0 );
        }
        for ( File d : dirs ) {
            File[] files = d.listFiles();
            // directory may be missing or unreadable
            if ( files == null ) {
                continue;
            }
            for ( File f : files ) {
                // A schema that cannot be loaded or parsed is skipped silently. Its types are
                // added only after the whole file has parsed, so a failing file adds no entries.
                try {
                    // The suffix test is case-sensitive, so a file ending in ".XSD" is ignored.
                    if ( f.toString().endsWith( ".xsd" ) ) {
                        XMLFragment doc = new XMLFragment( f.toURL() );
                        // Every top-level xs:element becomes a FeatureType. A schema with two
                        // elements gives two entries that share the same file and targetNamespace.
                        String[] ts = XMLTools.getNodesAsStrings( doc.getRootElement(), "xs:element/@name",
                                                                  CommonNamespaces.getNamespaceContext() );
                        String namespace = doc.getRootElement().getAttribute( "targetNamespace" );
                        for ( String t : ts ) {
                            featureTypes.add( new FeatureType( t, namespace, f, null, null ) );
                        }
                    }
                } catch (MalformedURLException e) {
                    // ignoring here
                } catch (IOException e) {
                    // ignoring here
                } catch (SAXException e) {
                    // ignoring here
                } catch (XMLParsingException e) {
                    // ignoring here
                }
            }
        }
        // During the first call from create, the JList does not exist yet. It is built right
        // afterwards from the same vector.
        if ( types != null ) {
            types.setListData( featureTypes );
        }
    }

    private void create( List<File> dirs ) {
        setData( dirs );

        types = new JList( featureTypes );
        // Single selection matches edit, remove and getSelectedFeatureType, which each act on one
        // selected value.
        types.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        add = new JButton( I18N.get( "General.add" ) );
        edit = new JButton( I18N.get( "General.edit" ) );
        remove = new JButton( I18N.get( "General.remove" ) );
        editMetadata = new JButton( I18N.get( "LayerTreePanel.editmetadata" ) );

        add.setEnabled( adding );
        edit.setEnabled( editing );
        remove.setEnabled( editing );
        editMetadata.setEnabled( editing );

        add.addActionListener( this );
        edit.addActionListener( this );
        remove.addActionListener( this );
        editMetadata.addActionListener( this );
    }

    private void init() {
        GridBagConstraints gb = GuiUtils.initPanel( this );
        JScrollPane sp = new JScrollPane( types );
        // The scrolled list fills its cell and takes the spare vertical space. The button column
        // sits to its right, anchored at the top and kept at its natural size.
        gb.fill = GridBagConstraints.BOTH;
        gb.weighty = 1;
        add( GuiUtils.addWithSize( sp, 300, 0 ), gb );
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.anchor = GridBagConstraints.NORTH;
        JPanel p = GuiUtils.makeColumn( gb, add, edit, remove, editMetadata );
        ++gb.gridx;
        gb.fill = GridBagConstraints.NONE;
        add( p, gb );
    }

    /**
     * Opens the new-type dialog. On OK, a name that already exists, compared without case (e.g.
     * "Roads" against "roads"), is rejected with an error and nothing is added. Otherwise the type
     * is appended, listed and selected.
     */
    private void addFeatureType() {
        NewFeatureTypePanel panel = new NewFeatureTypePanel( namespaces, defaultDataDir );
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setVisible( true );
        if ( dlg.clickedOk ) {
            FeatureType type = panel.getFeatureType();
            for ( FeatureType ft : featureTypes ) {
                if ( ft.name.equalsIgnoreCase( type.name ) ) {
                    JOptionPane.showMessageDialog( null, I18N.get( "FeatureTypesPanel.ftexists" ),
                                                   I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }
            }

            featureTypes.add( type );
            types.setListData( featureTypes );
            types.setSelectedValue( type, true );
        }
    }

    /**
     * Reads the selected type's definition from its schema file: the table, an index field, the
     * transaction flags, and the attributes of its complexType. It then shows them in
     * PropertiesPanel. On OK, it replaces the element and complexType in the document with ones
     * exported from the updated type and rewrites the file.
     */
    private void editFeatureType() {
        FeatureType type = (FeatureType) types.getSelectedValue();
        if ( type == null ) {
            return;
        }

        Element elementElement;
        Element typeElement;
        XMLFragment doc;
        String tableName;
        String index;
        // Stays empty if the complexType has no geometry property.
        String geomName = "";

        LinkedList<String> fieldNames = new LinkedList<String>();

        try {
            doc = new XMLFragment( type.file );
            // Each required lookup throws if the node is missing, which ends the edit through the
            // catch blocks below before any dialog opens.
            elementElement = XMLTools.getRequiredElement( doc.getRootElement(), "xs:element[@name='" + type.name + "']",
                                                          nsContext );
            tableName = XMLTools.getRequiredNodeAsString( elementElement, ".//deegreewfs:table", nsContext );
            index = XMLTools.getRequiredNodeAsString( elementElement, ".//deegreewfs:MappingField/@field", nsContext );

            Element transactions = XMLTools.getElement( elementElement, ".//deegreewfs:transaction", nsContext );
            // Without a transaction element, the type keeps its current flag values.
            // Boolean.parseBoolean gives false for a missing attribute and true for "true" in any
            // letter case.
            if ( transactions != null ) {
                type.delete = Boolean.parseBoolean( transactions.getAttribute( "delete" ) );
                type.insert = Boolean.parseBoolean( transactions.getAttribute( "insert" ) );
                type.update = Boolean.parseBoolean( transactions.getAttribute( "update" ) );
            }

            String typeName = elementElement.getAttribute( "type" );
            // The prefix of the type attribute, if any, is dropped, e.g. "app:RoadsType" gives
            // "RoadsType".
            typeName = typeName.substring( typeName.indexOf( ':' ) + 1 );
            typeElement = XMLTools.getElement( doc.getRootElement(), "xs:complexType[@name='" + typeName + "']",
                                               nsContext );

            List<Element> els = XMLTools.getElements( typeElement, ".//xs:element", nsContext );
            type.attributeNames = new LinkedList<String>();
            type.attributeTypes = new LinkedList<String>();
            // A child whose type is gml:GeometryPropertyType, matched without case, supplies
            // geomName and srid and is left out of the attribute lists. The other children are
            // appended in document order, so attributeNames, attributeTypes and fieldNames stay
            // aligned by index.
            for ( Element el : els ) {
                if ( el.getAttribute( "type" ).equalsIgnoreCase( "gml:geometrypropertytype" ) ) {
                    geomName = XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@field", nsContext );
                    type.srid = XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@srs", nsContext );
                } else {
                    type.attributeNames.add( el.getAttribute( "name" ) );

                    String sqlType = XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@type",
                                                                       nsContext );
                    type.attributeTypes.add( sqlType );

                    String field = XMLTools.getRequiredNodeAsString( el, ".//deegreewfs:MappingField/@field", nsContext );
                    fieldNames.add( field );
                }
            }
        } catch (IOException e1) {
            // Any failure while loading reports the error and returns, leaving the file untouched.
            GuiUtils.unknownError( LOG, e1, this );
            return;
        } catch (SAXException e1) {
            GuiUtils.unknownError( LOG, e1, this );
            return;
        } catch (XMLParsingException e1) {
            GuiUtils.unknownError( LOG, e1, this );
            return;
        }

        PropertiesPanel panel = new PropertiesPanel( type );
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setVisible( true );
        if ( dlg.clickedOk ) {
            // Copies the dialog values into the type before it is exported.
            panel.updateFeaturetype();
            // The old element and complexType are detached before export adds the definitions
            // rebuilt from the updated type.
            elementElement.getParentNode().removeChild( elementElement );
            typeElement.getParentNode().removeChild( typeElement );
            type.export( doc.getRootElement(), fieldNames, geomName, tableName, index, null );

            try {
                // The whole file is overwritten. try-with-resources closes the writer even if
                // prettyPrint fails.
                try ( FileWriter out = new FileWriter( type.file ) ) {
                    doc.prettyPrint( out );
                }
            } catch (TransformerException e1) {
                GuiUtils.unknownError( LOG, e1, this );
            } catch (IOException e1) {
                GuiUtils.unknownError( LOG, e1, this );
            }
        }
    }

    /**
     * If the schema file holds only this type's element, the file is deleted. Otherwise the
     * element with the type's name and the complexType named name + "Type" (e.g. "Roads" and
     * "RoadsType") are removed, and the file is rewritten.
     */
    private void removeFeatureType() {
        FeatureType type = (FeatureType) types.getSelectedValue();
        if ( type == null ) {
            return;
        }

        try {
            XMLFragment doc = new XMLFragment( type.file );
            List<Element> elems = XMLTools.getElements( doc.getRootElement(), "xs:element", nsContext );

            // If deleting the file fails, an error is shown and the type stays in the list.
            if ( elems.size() == 1 ) {
                if ( !type.file.delete() ) {
                    JOptionPane.showMessageDialog( null,
                                                   I18N.get( "General.couldnotdeletefile", type.file.getName() ),
                                                   I18N.get( "General.io" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }
                featureTypes.remove( type );
                types.setListData( featureTypes );
                if ( !featureTypes.isEmpty() ) {
                    // After a removal the selection moves to the first remaining entry, if there
                    // is one.
                    types.setSelectedIndex( 0 );
                }
                return;
            }

            for ( Element elem : elems ) {
                if ( elem.getAttribute( "name" ).equals( type.name ) ) {
                    elem.getParentNode().removeChild( elem );
                }
            }

            elems = XMLTools.getElements( doc.getRootElement(), "xs:complexType",
                                          CommonNamespaces.getNamespaceContext() );
            for ( Element elem : elems ) {
                if ( elem.getAttribute( "name" ).equals( type.name + "Type" ) ) {
                    elem.getParentNode().removeChild( elem );
                }
            }
            
            try ( FileWriter out = new FileWriter( type.file ) ) {
                doc.prettyPrint( out );
            }
            
            // The list changes only after the file has been written, so on any exception the type
            // stays listed.
            featureTypes.remove( type );
            types.setListData( featureTypes );
            if ( !featureTypes.isEmpty() ) {
                types.setSelectedIndex( 0 );
            }

        } catch (IOException e1) {
            GuiUtils.unknownError( LOG, e1, this );
        } catch (SAXException e1) {
            GuiUtils.unknownError( LOG, e1, this );
        } catch (XMLParsingException e1) {
            GuiUtils.unknownError( LOG, e1, this );
        } catch (TransformerException e1) {
            GuiUtils.unknownError( LOG, e1, this );
        }
    }

    /**
     * Edits the service metadata of the configuration stored by setContent. Changes are stored
     * into that in-memory document only when OK is pressed; this method does not write a file.
     */
    private void editMetadata() {
        WFSPropertiesPanel panel = new WFSPropertiesPanel();
        panel.setConf( conf );
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setVisible( true );
        if ( dlg.clickedOk ) {
            panel.storeFields();
        }
    }

    /**
     * Each button matches at most one of these checks, so one click runs one action.
     */
    public void actionPerformed( ActionEvent e ) {
        if ( e.getSource() == add ) {
            addFeatureType();
        }
        if ( e.getSource() == edit ) {
            editFeatureType();
        }
        if ( e.getSource() == remove ) {
            removeFeatureType();
        }
        if ( e.getSource() == editMetadata ) {
            editMetadata();
        }
    }

    /**
     * Gives the panel a localized title for display wherever it is shown as text.
     */
    @Override
    public String toString() {
        return I18N.get( "FeatureTypesPanel.name" );
    }

    public Vector<String> getNamespaces() {
        return namespaces;
    }

    /**
     * Returns the live vector, so changes made through it show in this panel's state.
     */
    public Vector<FeatureType> getFeatureTypes() {
        return featureTypes;
    }

    /**
     * Null when nothing is selected.
     */
    public FeatureType getSelectedFeatureType() {
        return (FeatureType) types.getSelectedValue();
    }
}
