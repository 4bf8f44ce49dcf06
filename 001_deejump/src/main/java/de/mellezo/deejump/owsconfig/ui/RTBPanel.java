/*
 * Builds the form for a raster tree builder run and turns it into an RTBParams object, with an
 * optional nested DBPanel for the database index step. setParams fills the form from existing
 * parameters; getParams reads it back, parses the numeric fields, and remembers newly typed SRS
 * codes and database URLs in the combo boxes. The DB panel is enabled only while its checkbox is
 * ticked, and getParams attaches database parameters only in that case.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits the parameters of a raster tree builder run and, optionally, of the database index tool run after it.
 */
public class RTBPanel extends JPanel {

    private static final long serialVersionUID = -6245129409612795834L;

    /**
     * the SRS offered in srs; entered ones are added
     */
    public final Vector<String> srsList = new Vector<String>( Arrays.asList( "EPSG:4326", "EPSG:31466", "EPSG:31467",
                                                                             "EPSG:25832", "EPSG:25833" ) );

    /**
     * the SRS box, editable, showing srsList
     */
    public final JComboBox<String> srs = new JComboBox<String>( srsList );

    /**
     * selects whether the tiles are indexed in a database
     */
    public final JCheckBox dbcheckbox = new JCheckBox( I18N.get( "RTBPanel.dbindex" ) );

    /**
     * the parameters of the index tool, enabled with dbcheckbox
     */
    public final DBPanel dbpanel = new DBPanel();

    /**
     * Free-text fields. maxTileSize, noOfLevel, bitDepth and quality must hold numbers, which
     * getParams parses.
     */
    private final JTextField outDir = new JTextField( 25 ), baseName = new JTextField( 25 ),
                            rootDir = new JTextField( 25 ), maxTileSize = new JTextField( 25 ),
                            noOfLevel = new JTextField( 25 ), bitDepth = new JTextField( 25 ),
                            quality = new JTextField( 25 );

    /**
     * outputFormat, worldFileType and interpolation are not editable, so only the listed values
     * can be returned.
     */
    private final JComboBox<String> outputFormat = new JComboBox<String>( new String[] { "png", "jpg", "gif", "tif",
                                                                                        "bmp" } );

    private final JComboBox<String> worldFileType = new JComboBox<String>( new String[] { "center", "outer" } );

    private final JComboBox<String> interpolation = new JComboBox<String>( new String[] { "Nearest Neighbor",
                                                                                         "Bilinear", "Bicubic" } );

    private final JCheckBox subDirs = new JCheckBox( I18N.get( "RTBPanel.subdirs" ) );

    /**
     * Each row call adds a label and a field and moves down one row. The last three components
     * then span both columns.
     */
    public RTBPanel() {
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        gb.fill = GridBagConstraints.HORIZONTAL;
        srs.setEditable( true );
        row( this, gb, I18N.get( "RTBPanel.rootdir" ), rootDir );
        row( this, gb, I18N.get( "RTBPanel.outdir" ), outDir );
        row( this, gb, I18N.get( "RTBPanel.basename" ), baseName );
        row( this, gb, I18N.get( "RTBPanel.outputformat" ), outputFormat );
        row( this, gb, I18N.get( "RTBPanel.srs" ), srs );
        row( this, gb, I18N.get( "RTBPanel.worldfiletype" ), worldFileType );
        row( this, gb, I18N.get( "RTBPanel.interpolation" ), interpolation );
        row( this, gb, I18N.get( "RTBPanel.maxtilesize" ), maxTileSize );
        row( this, gb, I18N.get( "RTBPanel.nooflevel" ), noOfLevel );
        row( this, gb, I18N.get( "RTBPanel.bitdepth" ), bitDepth );
        row( this, gb, I18N.get( "RTBPanel.quality" ), quality );
        gb.gridwidth = 2;
        add( subDirs, gb );
        ++gb.gridy;
        add( dbcheckbox, gb );
        ++gb.gridy;
        add( dbpanel, gb );
        // This runs after the panel is added; the DB panel's setEnabled also disables its fields,
        // so they start greyed out until the checkbox is ticked.
        dbpanel.setEnabled( false );
        dbcheckbox.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dbpanel.setEnabled( dbcheckbox.isSelected() );
            }
        } );
    }

    /**
     * Puts the label in column 0 and the field in column 1, then advances gridy so consecutive
     * calls stack rows.
     */
    static void row( JPanel panel, GridBagConstraints gb, String label, JComponent field ) {
        gb.gridx = 0;
        panel.add( new JLabel( label ), gb );
        gb.gridx = 1;
        panel.add( field, gb );
        ++gb.gridy;
    }

    static String text( JComboBox<String> box ) {
        // An editable box is read from its editor, so text typed but not yet committed counts.
        return String.valueOf( box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem() ).trim();
    }

    /**
     * Shows the parameters (not the database ones).
     * 
     * @param params
     */
    public void setParams( RTBParams params ) {
        // setParams does not change the database panel or its checkbox.
        outDir.setText( params.outDir );
        baseName.setText( params.baseName );
        rootDir.setText( params.rootDir );
        outputFormat.setSelectedItem( params.outputFormat );
        // The SRS box is editable, so a value that is not in srsList is still shown.
        srs.setSelectedItem( params.srs );
        worldFileType.setSelectedItem( params.worldFileType );
        interpolation.setSelectedItem( params.interpolation );
        subDirs.setSelected( params.subDirs );
        // Numbers are shown as plain decimal text, which getParams parses back.
        maxTileSize.setText( "" + params.maxTileSize );
        noOfLevel.setText( "" + params.noOfLevel );
        bitDepth.setText( "" + params.bitDepth );
        quality.setText( "" + params.quality );
    }

    /**
     * Adds a newly entered SRS to srsList and a newly entered database URL to the database panel's urls.
     * 
     * @return the entered parameters, or null if a number is invalid (the user is told)
     */
    public RTBParams getParams() {
        RTBParams params = new RTBParams();
        params.outDir = outDir.getText().trim();
        params.baseName = baseName.getText().trim();
        params.rootDir = rootDir.getText().trim();
        params.outputFormat = text( outputFormat );
        params.srs = text( srs );
        // The new SRS is added as soon as it is read, even if a later number fails to parse.
        if ( !srsList.contains( params.srs ) ) {
            srs.addItem( params.srs );
        }
        params.worldFileType = text( worldFileType );
        params.interpolation = text( interpolation );
        params.subDirs = subDirs.isSelected();
        // label follows the field being parsed, so the error names the one that failed. For
        // example, if maxTileSize is "512" and noOfLevel is "x", the message names the number of
        // levels.
        String label = I18N.get( "RTBPanel.maxtilesize" );
        try {
            params.maxTileSize = Integer.parseInt( maxTileSize.getText().trim() );
            label = I18N.get( "RTBPanel.nooflevel" );
            params.noOfLevel = Integer.parseInt( noOfLevel.getText().trim() );
            label = I18N.get( "RTBPanel.bitdepth" );
            params.bitDepth = Integer.parseInt( bitDepth.getText().trim() );
            label = I18N.get( "RTBPanel.quality" );
            params.quality = Double.parseDouble( quality.getText().trim() );
        } catch ( NumberFormatException e ) {
            JOptionPane.showMessageDialog( this, I18N.get( "RTBPanel.notanumber", label ),
                                           I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
            // The caller must check for null before using the result.
            return null;
        }
        // dbparams is set here only when the checkbox is ticked.
        if ( dbcheckbox.isSelected() ) {
            params.dbparams = dbpanel.getParams();
            // The index tool works on the directory the tiles are written to.
            params.dbparams.dir = params.outDir;
        }
        return params;
    }

    @Override
    public String toString() {
        return I18N.get( "RTBPanel.title" );
    }

    /**
     * The database connection and table of the index tool.
     */
    public static class DBPanel extends JPanel {

        private static final long serialVersionUID = 4431675079431306432L;

        /**
         * the database URLs offered; entered ones are added
         */
        public final Vector<String> urls = new Vector<String>();

        /**
         * The box shows the urls vector, and getParams adds typed URLs that are not in it.
         */
        private final JComboBox<String> url = new JComboBox<String>( urls );

        private final JTextField user = new JTextField( 25 ), table = new JTextField( 25 );

        private final JPasswordField password = new JPasswordField( 25 );

        DBPanel() {
            GridBagConstraints gb = GuiUtils.initPanel( this );
            gb.anchor = GridBagConstraints.WEST;
            gb.fill = GridBagConstraints.HORIZONTAL;
            url.setEditable( true );
            row( this, gb, I18N.get( "RTBPanel.url" ), url );
            row( this, gb, I18N.get( "RTBPanel.user" ), user );
            row( this, gb, I18N.get( "RTBPanel.password" ), password );
            row( this, gb, I18N.get( "RTBPanel.table" ), table );
        }

        /**
         * @param us
         *            the database URLs to offer, the first is selected
         */
        public void setUrls( List<String> us ) {
            // Replaces the offered URLs and installs a fresh model over them; the new model
            // selects the first entry when there is one.
            urls.clear();
            urls.addAll( us );
            url.setModel( new DefaultComboBoxModel<String>( urls ) );
        }

        /**
         * Enables or disables the fields, too.
         */
        @Override
        public void setEnabled( boolean enabled ) {
            // Also sets every direct child, both labels and fields, so the panel greys out as a
            // whole.
            super.setEnabled( enabled );
            for ( Component c : getComponents() ) {
                c.setEnabled( enabled );
            }
        }

        RTBParams.DBParams getParams() {
            RTBParams.DBParams params = new RTBParams.DBParams();
            params.url = text( url );
            if ( !urls.contains( params.url ) ) {
                // A URL that is not yet offered is added to the box.
                url.addItem( params.url );
            }
            params.user = user.getText().trim();
            // The password is read from the field's char array.
            params.password = new String( password.getPassword() );
            params.table = table.getText().trim();
            return params;
        }
    }
}
