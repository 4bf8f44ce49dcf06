package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose a table of a database and the SRS of its geometries.
 */
public class DBTablePanel extends JPanel {

    private static final long serialVersionUID = -6880018436549813178L;

    public final JList<String> tables;

    /**
     * the SRS list (EPSG:4326 if empty), the first entry is the chosen one
     */
    public final Vector<String> srsList;

    /**
     * editable, showing srsList; choosing an entry moves it to the top of the list
     */
    public final JComboBox<String> srs;

    /**
     * @param tables
     * @param srsList
     */
    public DBTablePanel( Vector<String> tables, final Vector<String> srsList ) {
        this.tables = new JList<String>( tables );
        this.tables.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The caller's vector is kept and changed in place.
        this.srsList = srsList;
        if ( srsList.isEmpty() ) {
            // An empty list gets EPSG:4326, so entry 0 always exists.
            srsList.add( "EPSG:4326" );
        }
        srs = new JComboBox<String>( srsList );
        srs.setEditable( true );
        srs.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                String s = (String) srs.getSelectedItem();
                // Moves the chosen or typed SRS to the front, so srsList.get(0) is the choice.
                // Typed text not yet in the list is inserted there.
                if ( s != null && !s.equals( srsList.get( 0 ) ) ) {
                    // Removes the first occurrence, so one copy ends up at the front.
                    srsList.remove( s );
                    srsList.add( 0, s );
                }
            }
        } );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "RTBPanel.table" ) ), gb );
        ++gb.gridy;
        gb.fill = GridBagConstraints.BOTH;
        gb.gridwidth = 2;
        add( GuiUtils.addWithSize( new JScrollPane( this.tables ), 300, 200 ), gb );
        ++gb.gridy;
        gb.fill = GridBagConstraints.NONE;
        gb.gridwidth = 1;
        add( new JLabel( I18N.get( "RTBPanel.srs" ) ), gb );
        ++gb.gridx;
        add( srs, gb );
    }

    @Override
    public String toString() {
        return I18N.get( "DBTablePanel.title" );
    }
}
