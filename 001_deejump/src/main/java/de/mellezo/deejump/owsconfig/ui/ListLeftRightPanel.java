/*
 * Moves string entries between a selected list (left) and an available list (right). Each JList is
 * built over a vector supplied by the caller, and the buttons move the highlighted entries from
 * one vector to the other. The vectors are changed in place, so the caller reads the final choice
 * from its own vectors after the dialog closes. toString supplies the title that PanelDialog uses.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Moves entries between two lists, the selected ones (left) and the available ones (right). The given vectors are
 * changed in place.
 */
public class ListLeftRightPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -1730311574950286395L;

    private String title;

    /**
     * This is the caller's vector, not a copy; moves change it directly.
     */
    private Vector<String> left;

    private Vector<String> right;

    private JList leftList;

    private JList rightList;

    private JButton toLeft = new JButton( "<" );

    /**
     * The ">" button moves entries from left to right, and the "<" button moves them back.
     */
    private JButton toRight = new JButton( ">" );

    /**
     * @param left
     *            the selected entries
     * @param right
     *            the available entries
     * @param title
     */
    public ListLeftRightPanel( Vector<String> left, Vector<String> right, String title ) {
        this.left = left;
        this.right = right;
        this.title = title;
        leftList = new JList( left );
        rightList = new JList( right );
        toLeft.addActionListener( this );
        toRight.addActionListener( this );

        GridBagConstraints gb = GuiUtils.initPanel( this );
        add( new JLabel( I18N.get( "ListLeftRightPanel.selected" ) ), gb );
        gb.gridx = 2;
        add( new JLabel( I18N.get( "ListLeftRightPanel.available" ) ), gb );
        gb.gridx = 0;
        ++gb.gridy;
        add( GuiUtils.addWithSize( new JScrollPane( leftList ), 200, 150 ), gb );
        ++gb.gridx;
        add( GuiUtils.makeColumn( gb, toRight, toLeft ), gb );
        ++gb.gridx;
        add( GuiUtils.addWithSize( new JScrollPane( rightList ), 200, 150 ), gb );
    }

    /**
     * Each highlighted value is removed from the source and appended to the end of the target, in
     * selection order.
     */
    private static void move( JList fromList, Vector<String> from, Vector<String> to ) {
        for ( Object o : fromList.getSelectedValuesList() ) {
            from.remove( o );
            to.add( (String) o );
        }
    }

    public void actionPerformed( ActionEvent e ) {
        if ( e.getSource() == toRight ) {
            move( leftList, left, right );
        } else {
            move( rightList, right, left );
        }
        // Reloads both lists from the changed vectors so the display matches them.
        leftList.setListData( left );
        rightList.setListData( right );
    }

    @Override
    public String toString() {
        return title;
    }
}
