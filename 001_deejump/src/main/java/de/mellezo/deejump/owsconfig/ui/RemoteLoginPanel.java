/*
 * Collects a configuration server address, a user name and a password in three rows of labels and
 * fields. The address combo box is editable and shows a copy of the given list. Whenever an
 * address is chosen or entered, the listener moves it to the front of the caller's list, so the
 * caller sees the latest address first while the combo keeps its initial order.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the address of a configuration server (from a list), the user name and the password.
 */
public class RemoteLoginPanel extends JPanel {

    private static final long serialVersionUID = -3484190405624317567L;

    /**
     * the server addresses; the one chosen or entered is moved first
     */
    public final Vector<String> serverList;

    /**
     * editable, showing the server addresses
     */
    public final JComboBox<String> server;

    public final JTextField username = new JTextField( 20 );

    public final JPasswordField password = new JPasswordField( 20 );

    /**
     * @param serverList
     */
    public RemoteLoginPanel( final Vector<String> serverList ) {
        // Kept as the caller's own vector, not a copy, so the reordering done by the listener is
        // visible to whoever passed it in.
        this.serverList = serverList;
        server = new JComboBox<String>( new Vector<String>( serverList ) );
        server.setEditable( true );
        server.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // A null selection counts as empty and is skipped. Removing before inserting turns
                // a repeat into a move: [a, b] with b chosen becomes [b, a], while a newly typed c
                // gives [c, a, b].
                String s = server.getSelectedItem() == null ? "" : server.getSelectedItem().toString().trim();
                if ( !s.isEmpty() ) {
                    serverList.remove( s );
                    serverList.add( 0, s );
                }
            }
        } );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "RemoteLoginPanel.server" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "RemoteLoginPanel.user" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "RemoteLoginPanel.password" ) ), gb );
        gb.gridx = 1;
        gb.gridy = 0;
        add( GuiUtils.addWithSize( server, 300, 0 ), gb );
        ++gb.gridy;
        add( username, gb );
        ++gb.gridy;
        add( password, gb );
    }

    @Override
    public String toString() {
        return I18N.get( "RemoteLoginPanel.title" );
    }
}
