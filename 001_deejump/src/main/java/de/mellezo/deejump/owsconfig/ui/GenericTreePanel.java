/*
 * Shows a given JTree in a scroll pane and returns a fixed title from toString, so the panel
 * appears under that title wherever it is rendered as text.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

public class GenericTreePanel extends JPanel {

    private static final long serialVersionUID = 5162117044339427300L;

    private String title;

    /**
     * Public and the same tree that was passed in, so callers work directly on its model and
     * selection.
     */
    public JTree tree;

    public GenericTreePanel( JTree tree, String title ) {
        this.title = title;
        this.tree = tree;
        GridBagConstraints gb = GuiUtils.initPanel( this );
        add( GuiUtils.addWithSize( new JScrollPane( tree ), 400, 0 ), gb );
    }

    @Override
    public String toString() {
        return title;
    }

}
