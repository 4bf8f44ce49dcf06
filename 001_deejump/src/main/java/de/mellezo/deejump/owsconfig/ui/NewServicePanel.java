package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name, the type and the server address of a new service.
 */
public class NewServicePanel extends JPanel {

    private static final long serialVersionUID = -6151839527470153071L;

    public final JTextField name = new JTextField( 20 );

    /**
     * WMS, WFS or WCS
     */
    public final JComboBox<String> type = new JComboBox<String>( new String[] { "WMS", "WFS", "WCS" } );

    /**
     * editable, showing the addresses
     */
    public final JComboBox<String> address;

    /**
     * @param addresses
     *            the base addresses of servers to offer
     */
    public NewServicePanel( Vector<String> addresses ) {
        // Editable, so an address not in the list can be typed.
        address = new JComboBox<String>( addresses );
        address.setEditable( true );
        // Labels go in column 0, rows 0 to 2, and the fields in column 1 on the same rows.
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "General.name" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "NewServicePanel.type" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "NewServicePanel.address" ) ), gb );
        gb.gridx = 1;
        gb.gridy = 0;
        add( name, gb );
        ++gb.gridy;
        add( type, gb );
        ++gb.gridy;
        add( GuiUtils.addWithSize( address, 300, 0 ), gb );
    }

    @Override
    public String toString() {
        return I18N.get( "NewServicePanel.title" );
    }
}
