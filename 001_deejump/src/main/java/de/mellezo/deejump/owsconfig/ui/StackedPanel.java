package de.mellezo.deejump.owsconfig.ui;

import java.awt.CardLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * Holds several panels of which one is visible.
 */
public class StackedPanel extends JPanel {

    private static final long serialVersionUID = 2930960467006546384L;

    private final List<JPanel> panels;

    private int visible;

    /**
     * @param panels
     *            the first is visible at start
     */
    public StackedPanel( List<JPanel> panels ) {
        // Each panel's card name is its index as a string, which setVisible relies on.
        super( new CardLayout() );
        this.panels = panels;
        for ( int i = 0; i < panels.size(); ++i ) {
            add( panels.get( i ), "" + i );
        }
    }

    /**
     * Shows the panel at that position.
     * 
     * @param index
     */
    public void setVisible( int index ) {
        // index must be in 0 to size - 1, as toString reads panels at that position.
        visible = index;
        ( (CardLayout) getLayout() ).show( this, "" + index );
    }

    /**
     * @return the name of the visible panel
     */
    @Override
    public String toString() {
        return panels.get( visible ).toString();
    }
}
