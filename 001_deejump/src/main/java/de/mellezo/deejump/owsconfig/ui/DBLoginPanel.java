package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the JDBC URL of a database (from a list), the user name and the password.
 */
public class DBLoginPanel extends JPanel {

    private static final long serialVersionUID = 5093916463316622498L;

    /**
     * the URLs the list shows
     */
    public Vector<String> urls = new Vector<String>();

    /**
     * editable, showing urls
     */
    public final JComboBox<String> url = new JComboBox<String>( urls );

    public final JTextField username = new JTextField( 20 );

    public final JPasswordField password = new JPasswordField( 20 );

    public DBLoginPanel() {
        // Editable, so a URL that is not in the list can be typed.
        url.setEditable( true );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        // Labels fill column 0; the inputs then start again at row 0 in column 1.
        add( new JLabel( I18N.get( "RTBPanel.url" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "RTBPanel.user" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "RTBPanel.password" ) ), gb );
        gb.gridx = 1;
        gb.gridy = 0;
        add( GuiUtils.addWithSize( url, 300, 0 ), gb );
        ++gb.gridy;
        add( username, gb );
        ++gb.gridy;
        add( password, gb );
    }

    /**
     * @param urls
     *            the URLs to show from now on
     */
    public void setUrls( Vector<String> urls ) {
        // Replaces the model, so the combo box shows the new vector from now on.
        this.urls = urls;
        url.setModel( new DefaultComboBoxModel<String>( urls ) );
    }

    /**
     * @return the URL entered or chosen
     */
    public String getSelectedUrl() {
        // Reads the editor rather than the selection, so typed text counts even if it was not
        // committed. Surrounding blanks are cut.
        return String.valueOf( url.getEditor().getItem() ).trim();
    }

    public String getUsername() {
        return username.getText();
    }

    public String getPassword() {
        // The password is returned as a String built from the field's characters.
        return new String( password.getPassword() );
    }

    @Override
    public String toString() {
        return I18N.get( "DBLoginPanel.title" );
    }
}
