// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.vividsolutions.jump.workbench.model.Category;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.LayerListener;
import com.vividsolutions.jump.workbench.model.LayerManager;
import com.vividsolutions.jump.workbench.model.Layerable;

/** The layer list: a tree of categories and their layers; hidden layers are drawn grey. */
public class LayerNamePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final LayerManager layerManager;

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    private final DefaultTreeModel model = new DefaultTreeModel( root, true );

    private final JTree tree = new JTree( model );

    LayerNamePanel( LayerManager layerManager ) {
        super( new BorderLayout() );
        this.layerManager = layerManager;
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        tree.setCellRenderer( new DefaultTreeCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent( JTree t, Object value, boolean selected, boolean expanded,
                                                           boolean leaf, int row, boolean focus ) {
                Object o = ( (DefaultMutableTreeNode) value ).getUserObject();
                String text = o instanceof Category ? ( (Category) o ).getName()
                                                    : o instanceof Layerable ? ( (Layerable) o ).getName() : "";
                super.getTreeCellRendererComponent( t, text, selected, expanded, leaf, row, focus );
                // Visibility shows only as grey text, with no check box, so the user cannot switch
                // a layer on or off from this list as in the workbench's layer tree.
                if ( o instanceof Layerable && !( (Layerable) o ).isVisible() ) {
                    setForeground( Color.GRAY );
                }
                return this;
            }
        } );
        add( new JScrollPane( tree ) );
        for ( Category category : layerManager.getCategories() ) {
            model.insertNodeInto( new DefaultMutableTreeNode( category, true ), root, root.getChildCount() );
            for ( Layerable layerable : category.getLayerables() ) {
                show( layerable );
            }
        }
        // Each change only adds or refreshes a node and none is ever removed, so a layer that is
        // removed keeps its node here, and one moved to another category appears under both
        // categories, unlike the workbench's layer tree, which drops or moves the node.
        layerManager.addLayerListener( new LayerListener() {
            public void layerChanged( final Layerable layerable ) {
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        show( layerable );
                    }
                } );
            }
        } );
    }

    private static DefaultMutableTreeNode child( DefaultMutableTreeNode parent, Object userObject ) {
        for ( int i = 0; i < parent.getChildCount(); ++i ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt( i );
            if ( node.getUserObject() == userObject ) {
                return node;
            }
        }
        return null;
    }

    private void show( Layerable layerable ) {
        Category category = layerManager.getCategory( layerable );
        DefaultMutableTreeNode categoryNode = child( root, category );
        if ( categoryNode == null ) {
            categoryNode = new DefaultMutableTreeNode( category, true );
            model.insertNodeInto( categoryNode, root, root.getChildCount() );
        }
        DefaultMutableTreeNode node = child( categoryNode, layerable );
        if ( node == null ) {
            model.insertNodeInto( new DefaultMutableTreeNode( layerable, false ), categoryNode,
                                  categoryNode.getChildCount() );
            tree.expandPath( new TreePath( categoryNode.getPath() ) );
        } else {
            model.nodeChanged( node );
        }
    }

    private List<Object> selection() {
        List<Object> list = new ArrayList<Object>();
        TreePath[] paths = tree.getSelectionPaths();
        if ( paths != null ) {
            for ( TreePath path : paths ) {
                list.add( ( (DefaultMutableTreeNode) path.getLastPathComponent() ).getUserObject() );
            }
        }
        return list;
    }

    /** The feature layers selected in the list (WMS layers are left out). */
    public Layer[] getSelectedLayers() {
        List<Layer> layers = new ArrayList<Layer>();
        for ( Object o : selection() ) {
            if ( o instanceof Layer ) {
                layers.add( (Layer) o );
            }
        }
        return layers.toArray( new Layer[layers.size()] );
    }

    /** The names of the categories selected in the list. */
    public Collection<String> getSelectedCategories() {
        List<String> names = new ArrayList<String>();
        for ( Object o : selection() ) {
            if ( o instanceof Category ) {
                names.add( ( (Category) o ).getName() );
            }
        }
        return names;
    }
}
