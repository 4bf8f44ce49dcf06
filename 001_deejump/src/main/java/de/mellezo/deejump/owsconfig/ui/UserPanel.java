/*
 * Edits a server user with name and password fields, an add/remove check box and two lists of
 * services side by side. Both buttons use this panel as their listener. Each click moves the
 * highlighted entries from one backing list to the other, and update() then refills both JLists,
 * so the caller's lists and the display stay in step.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Edits a user of the configuration server: name, password, the right to add and remove services, and the user's
 * services, moved between the selected and the available ones (the given lists are changed in place).
 */
public class UserPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 4671983265137802447L;

    public final JTextField user = new JTextField( 20 );

    public final JPasswordField password = new JPasswordField( 20 );

    public final JCheckBox canAddRemove = new JCheckBox( I18N.get( "UserPanel.canaddremove" ) );

    /**
     * The caller's lists, changed in place by every move. The JLists show only copies of them.
     */
    private final List<String> selected, available;

    private final JList<String> selectedList = new JList<String>(), availableList = new JList<String>();

    private final JButton toSelected = new JButton( "<" ), toAvailable = new JButton( ">" );

    /**
     * @param selected
     *            the user's services
     * @param available
     *            the other services
     */
    public UserPanel( List<String> selected, List<String> available ) {
        this.selected = selected;
        this.available = available;
        toSelected.addActionListener( this );
        toAvailable.addActionListener( this );
        // Called before the layout so both lists show the initial split right away.
        update();
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "UserPanel.user" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "UserPanel.password" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "UserPanel.selected" ) ), gb );
        gb.gridx = 2;
        add( new JLabel( I18N.get( "UserPanel.available" ) ), gb );
        gb.gridx = 1;
        gb.gridy = 0;
        add( user, gb );
        ++gb.gridy;
        add( password, gb );
        gb.gridx = 2;
        add( canAddRemove, gb );
        gb.gridx = 0;
        gb.gridy = 3;
        add( GuiUtils.addWithSize( new JScrollPane( selectedList ), 200, 150 ), gb );
        ++gb.gridx;
        // The column gets a clone of the constraints, so later grid changes don't move the
        // buttons. The button that moves entries to available sits above the one that moves them
        // to selected.
        add( GuiUtils.makeColumn( gb, toAvailable, toSelected ), gb );
        ++gb.gridx;
        add( GuiUtils.addWithSize( new JScrollPane( availableList ), 200, 150 ), gb );
    }

    private void update() {
        // The JLists get fresh vector copies, so they never alias the backing lists that
        // actionPerformed edits.
        selectedList.setListData( new Vector<String>( selected ) );
        availableList.setListData( new Vector<String>( available ) );
    }

    public void actionPerformed( ActionEvent e ) {
        // A click on "<" moves the highlighted available entries into selected, and ">" moves them
        // the other way, appending at the end. For example, available [a, b, c] and selected [x]
        // with b and c highlighted give available [a] and selected [x, b, c].
        boolean add = e.getSource() == toSelected;
        for ( String s : ( add ? availableList : selectedList ).getSelectedValuesList() ) {
            ( add ? available : selected ).remove( s );
            ( add ? selected : available ).add( s );
        }
        update();
    }

    @Override
    public String toString() {
        return I18N.get( "UserPanel.title" );
    }
}
