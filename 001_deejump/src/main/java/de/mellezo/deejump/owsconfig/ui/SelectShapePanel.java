/*
 * Picks a shapefile and its SRS through two editable combo boxes built on the caller's vectors,
 * plus a browse button. Picking a file in the chooser moves its absolute path to the front of
 * files and selects it. getShapeFileName reads whatever text the file combo's editor holds, so
 * typed names count as much as browsed ones.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lets the user choose a shapefile (from the list of those used before or with a file chooser) and its SRS.
 */
public class SelectShapePanel extends JPanel {

    private static final long serialVersionUID = -1393745208812758787L;

    /**
     * the shapefiles, a newly chosen one is put first
     */
    public final Vector<String> files;

    public final JComboBox<String> file;

    /**
     * the SRS list (EPSG:4326 if empty)
     */
    public final Vector<String> srsList;

    /**
     * editable, showing srsList
     */
    public final JComboBox<String> srs;

    /**
     * @param files
     * @param srsList
     */
    public SelectShapePanel( final Vector<String> files, Vector<String> srsList ) {
        this.files = files;
        this.srsList = srsList;
        // An empty SRS list gets EPSG:4326 added to the caller's vector itself, so the SRS combo
        // starts with at least one entry.
        if ( srsList.isEmpty() ) {
            srsList.add( "EPSG:4326" );
        }
        file = new JComboBox<String>( files );
        file.setEditable( true );
        srs = new JComboBox<String>( srsList );
        srs.setEditable( true );
        JButton browse = new JButton( I18N.get( "SelectShapePanel.browse" ) );
        browse.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // The chooser starts from the name currently in the file field, and the filter
                // offers only .shp files.
                JFileChooser chooser = new JFileChooser( getShapeFileName() );
                chooser.setFileFilter( new FileNameExtensionFilter( I18N.get( "OWSConfigPlugin.shape" ), "shp" ) );
                if ( chooser.showOpenDialog( SelectShapePanel.this ) == JFileChooser.APPROVE_OPTION ) {
                    String f = chooser.getSelectedFile().getAbsolutePath();
                    // Removing the path first keeps a file picked twice from being listed twice.
                    files.remove( f );
                    files.add( 0, f );
                    file.setSelectedItem( f );
                }
            }
        } );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "OWSConfigPlugin.shape" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "RTBPanel.srs" ) ), gb );
        gb.gridx = 1;
        add( srs, gb );
        // Moves back up to row 0 for the file combo and the browse button, after the SRS combo has
        // taken column 1 of row 1.
        --gb.gridy;
        add( GuiUtils.addWithSize( file, 300, 0 ), gb );
        gb.gridx = 2;
        add( browse, gb );
    }

    /**
     * @return the file name entered or chosen
     */
    public String getShapeFileName() {
        // Reads the editor rather than the selection, so text that was typed but not yet committed
        // is returned too, with surrounding blanks trimmed.
        return String.valueOf( file.getEditor().getItem() ).trim();
    }

    @Override
    public String toString() {
        return I18N.get( "SelectShapePanel.title" );
    }
}
