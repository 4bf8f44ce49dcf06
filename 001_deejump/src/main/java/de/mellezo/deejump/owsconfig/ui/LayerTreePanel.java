/*
 * Displays the layers of a WMS configuration as a tree and, in edit mode, changes the
 * configuration's DOM directly. Each tree node holds its layer Element, so the tree and the
 * document share the same elements. Every add, edit or remove updates both the DOM and the tree
 * model. setConfiguration must be called before getSelectedLayer or any button is used, because
 * the tree starts without a root. Files that only a removed layer referenced are collected in
 * filesToDelete for the caller to handle.
 */
package de.mellezo.deejump.owsconfig.ui;

import com.vividsolutions.jump.util.Blackboard;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shows the layer tree of a WMS configuration (Capability/Layer). In edit mode layers can be added, edited (name,
 * title, abstract) and removed, and the service metadata edited; in remote mode the user only chooses the parent
 * layer of a new layer.
 */
public class LayerTreePanel extends GenericTreePanel implements ActionListener {

    private static final long serialVersionUID = -6017417350245004812L;

    private static final ILogger LOG = LoggerFactory.getLogger( LayerTreePanel.class );

    /**
     * Resolves the prefixes used in this class's XPath queries, such as deegreewms and xlink in
     * removeLayer.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * The layer child elements that editLayer reads and writes. The index lines up with the
     * dialog's labels and text fields, and the order is the order the elements are written in.
     */
    private static final String[] TEXTS = { "Name", "Title", "Abstract" };

    /** the WMS configuration being edited */
    public XMLFragment conf;

    /** the file of the configuration */
    public File confLocation;

    /** style and legend files of removed layers, relative to the configuration's folder */
    public List<File> filesToDelete = new LinkedList<File>();

    /**
     * The four buttons are laid out and wired up only in edit mode; in remote mode they exist but
     * are never shown.
     */
    private JButton add = new JButton( I18N.get( "General.add" ) );

    private JButton edit = new JButton( I18N.get( "General.edit" ) );

    private JButton remove = new JButton( I18N.get( "General.remove" ) );

    private JButton editMetadata = new JButton( I18N.get( "LayerTreePanel.editmetadata" ) );

    /**
     * @param remoteMode
     *            true to only choose a parent layer
     * @param blackboard
     */
    public LayerTreePanel( boolean remoteMode, Blackboard blackboard ) {
        // The model starts with a null root, so selected() has no node until setConfiguration
        // installs one.
        super( new JTree( new DefaultTreeModel( null ) ),
               remoteMode ? I18N.get( "LayerTreePanel.chooseparent" ) : I18N.get( "LayerTreePanel.title" ) );
        // Single selection lets selected() work on one path only.
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        if ( !remoteMode ) {
            GridBagConstraints gb = new GridBagConstraints();
            gb.gridx = 1;
            gb.anchor = GridBagConstraints.NORTH;
            gb.fill = GridBagConstraints.HORIZONTAL;
            // Places the button column in grid column 1, at the top, with buttons stretched to
            // equal width.
            add( GuiUtils.makeColumn( gb, add, edit, remove, editMetadata ), gb );
            for ( JButton b : Arrays.asList( add, edit, remove, editMetadata ) ) {
                b.addActionListener( this );
            }
        }
    }

    /**
     * Shows the layers of the configuration, the top layer selected.
     * 
     * @param conf
     *            a WMS configuration
     * @throws XMLParsingException
     *             if it has no Capability/Layer
     */
    public void setConfiguration( XMLFragment conf )
                            throws XMLParsingException {
        // Throws before any field is touched, so a configuration without Capability/Layer leaves
        // the previous configuration and tree in place.
        Element root = XMLTools.getRequiredElement( conf.getRootElement(), "Capability/Layer", nsContext );
        this.conf = conf;
        // Pending deletions refer to the previous configuration, so they are dropped.
        filesToDelete.clear();
        tree.setModel( new DefaultTreeModel( node( root ) ) );
        // getRowCount is read on each pass and grows as rows expand, so nested layers are reached
        // too. For example, expanding row 0 with two child layers raises the count from 1 to 3,
        // and rows 1 and 2 are then expanded in turn.
        for ( int i = 0; i < tree.getRowCount(); ++i ) {
            tree.expandRow( i );
        }
        tree.setSelectionRow( 0 );
    }

    /**
     * @return the selected layer's element, the top layer if none is selected
     */
    public Element getSelectedLayer() {
        return (Element) selected().getUserObject();
    }

    /**
     * With no selection this falls back to the root, so Add, Edit and the metadata dialog act on
     * the top layer. Remove is guarded against the root in actionPerformed.
     */
    private DefaultMutableTreeNode selected() {
        TreePath path = tree.getSelectionPath();
        return (DefaultMutableTreeNode) ( path == null ? tree.getModel().getRoot() : path.getLastPathComponent() );
    }

    /**
     * Builds the subtree recursively. The label is computed from the DOM on each toString, so
     * after an edit model.nodeChanged is enough to show the new text.
     */
    private static DefaultMutableTreeNode node( Element layer )
                            throws XMLParsingException {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( layer ) {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString() {
                Element e = (Element) getUserObject();
                String name = text( e, "Name" );
                // For example, Title "Roads" with Name "roads" shows as "Roads (roads)"; without a
                // Name it shows just "Roads".
                return text( e, "Title" ) + ( name.isEmpty() ? "" : " (" + name + ")" );
            }
        };
        // Child Layer elements of this layer become child nodes, in document order.
        for ( Element e : XMLTools.getElements( layer, "Layer", nsContext ) ) {
            node.add( node( e ) );
        }
        return node;
    }

    /**
     * Looks only at direct children and only at elements with no namespace. It returns the first
     * match, or null when there is none.
     */
    private static Element child( Element e, String name ) {
        for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() ) {
            if ( n instanceof Element && n.getNamespaceURI() == null && name.equals( n.getLocalName() ) ) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text( Element e, String name ) {
        Element c = child( e, name );
        // A missing element reads as "", the same as an empty one.
        return c == null ? "" : c.getTextContent().trim();
    }

    /**
     * Lets the user edit name, title and abstract of the layer; empty names and abstracts are left out.
     * 
     * @return false, if the user cancelled
     */
    private static boolean editLayer( Element layer ) {
        JPanel panel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString() {
                // PanelDialog uses the panel's toString as the dialog title.
                return I18N.get( "LayerTreePanel.layer" );
            }
        };
        GridBagConstraints gb = GuiUtils.initPanel( panel );
        String[] labels = { "General.name", "General.title", "LayerPropertiesPanel.abstract" };
        JTextField[] fields = new JTextField[3];
        for ( int i = 0; i < 3; ++i ) {
            gb.gridx = 0;
            gb.gridy = i;
            panel.add( new JLabel( I18N.get( labels[i] ) ), gb );
            ++gb.gridx;
            panel.add( fields[i] = new JTextField( text( layer, TEXTS[i] ), 20 ), gb );
        }
        // The dialog is modal, so setVisible blocks until it is closed.
        PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
        dlg.setVisible( true );
        // On cancel the layer is left exactly as it was.
        if ( !dlg.clickedOk ) {
            return false;
        }
        // Name, Title and Abstract go first in a layer, in this order
        for ( String t : TEXTS ) {
            // Removes only the first element with each name.
            Element c = child( layer, t );
            if ( c != null ) {
                layer.removeChild( c );
            }
        }
        // First is taken after the removals, so the new elements go ahead of all remaining
        // content. Inserting each one before the same node keeps the order Name, Title, Abstract.
        // If the layer is now empty, first is null and insertBefore appends.
        Node first = layer.getFirstChild();
        for ( int i = 0; i < 3; ++i ) {
            String s = fields[i].getText().trim();
            // Title (index 1) is always written, even when empty; Name and Abstract are skipped
            // when blank.
            if ( i == 1 || !s.isEmpty() ) {
                Element c = layer.getOwnerDocument().createElementNS( null, TEXTS[i] );
                c.setTextContent( s );
                layer.insertBefore( c, first );
            }
        }
        return true;
    }

    /**
     * The file references must be collected before the layer leaves the DOM. The remaining
     * references are queried afterwards, so the removed subtree does not count as still using its
     * own files.
     */
    private void removeLayer( DefaultMutableTreeNode node )
                            throws XMLParsingException {
        Element layer = (Element) node.getUserObject();
        String files = ".//Style/deegreewms:StyleResource | .//Style/LegendURL/OnlineResource/@xlink:href";
        // The references are read from the layer's whole subtree: style resources and legend
        // hrefs.
        String[] used = XMLTools.getNodesAsStrings( layer, files, nsContext );
        layer.getParentNode().removeChild( layer );
        ( (DefaultTreeModel) tree.getModel() ).removeNodeFromParent( node );
        // files that remaining layers still use, and remote ones, stay
        List<String> left = Arrays.asList( XMLTools.getNodesAsStrings( conf.getRootElement(), files.replace( ".//", "//" ),
                                                                      nsContext ) );
        // A file is queued only when no remaining layer references it and it is not a URL, meaning
        // it has no "://". For example, "file:styles/a.xml" becomes the relative File
        // "styles/a.xml".
        for ( String s : used ) {
            if ( !left.contains( s ) && !s.contains( "://" ) ) {
                filesToDelete.add( new File( s.startsWith( "file:" ) ? s.substring( 5 ) : s ) );
            }
        }
    }

    public void actionPerformed( ActionEvent e ) {
        DefaultMutableTreeNode node = selected();
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        if ( e.getSource() == add ) {
            // The new element is attached to the DOM only after the dialog returns OK, so
            // cancelling leaves the document unchanged. It becomes the last child both in the DOM
            // and in the tree.
            Element parent = (Element) node.getUserObject();
            Element layer = parent.getOwnerDocument().createElementNS( null, "Layer" );
            if ( editLayer( layer ) ) {
                parent.appendChild( layer );
                try {
                    DefaultMutableTreeNode child = node( layer );
                    model.insertNodeInto( child, node, node.getChildCount() );
                    // Selects the new layer, so the next Add nests under it.
                    tree.setSelectionPath( new TreePath( child.getPath() ) );
                } catch ( XMLParsingException ex ) {
                    // a new layer has no sub layers
                }
            }
        }
        // The edit dialog runs only for the Edit button; nodeChanged refreshes the label from the
        // changed element.
        if ( e.getSource() == edit && editLayer( (Element) node.getUserObject() ) ) {
            model.nodeChanged( node );
        }
        // the top layer stays
        if ( e.getSource() == remove && node.getParent() != null ) {
            // Removing the top layer is refused by the guard on this branch.
            try {
                removeLayer( node );
            } catch ( XMLParsingException ex ) {
                GuiUtils.unknownError( LOG, ex, this );
            }
        }
        if ( e.getSource() == editMetadata ) {
            WMSPropertiesPanel panel = new WMSPropertiesPanel();
            panel.setConf( conf );
            PanelDialog dlg = new PanelDialog( (JFrame) null, panel );
            dlg.setVisible( true );
            if ( dlg.clickedOk ) {
                // The metadata is written back only on OK; on cancel the configuration is left as
                // it was.
                panel.storeFields();
            }
        }
    }
}
