/*
 * Shows four text fields, filled from the envelope's min and max corners and labelled minx, miny,
 * maxx, maxy in that order. The dialog's OK check parses every field as a double and shows an
 * error message on the first that fails, so a valid result needs all four to be numbers. getBBox
 * parses the fields again to build a new envelope.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.deegree.model.spatialschema.Envelope;
import org.deegree.model.spatialschema.GeometryFactory;
import org.deegree.model.spatialschema.Position;

/**
 * A modal dialog that edits the corners of a bounding box; OK is refused while a coordinate is no number.
 */
public class BBoxPanel extends PanelDialog {

    private static final long serialVersionUID = -2815093407263934151L;

    private final JTextField[] fields;

    public BBoxPanel( Envelope bbox ) {
        // The public constructor builds the four fields and passes them to the private one, so
        // that one array serves both the OK check and the field.
        this( new JTextField[] { new JTextField( "" + bbox.getMin().getX(), 12 ),
                                new JTextField( "" + bbox.getMin().getY(), 12 ),
                                new JTextField( "" + bbox.getMax().getX(), 12 ),
                                new JTextField( "" + bbox.getMax().getY(), 12 ) } );
    }

    private BBoxPanel( final JTextField[] fields ) {
        // The anonymous check uses the captured parameter, because this.fields is only assigned
        // after super returns.
        super( (JFrame) null, makePanel( fields ), new OkCheck() {
            public boolean isOk() {
                try {
                    for ( JTextField f : fields ) {
                        // The value is only parsed to test it and then dropped; for example "1,5"
                        // throws and makes the check fail.
                        Double.parseDouble( f.getText() );
                    }
                    return true;
                } catch ( NumberFormatException e ) {
                    JOptionPane.showMessageDialog( null, I18N.get( "BBoxPanel.notanumber" ),
                                                   I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            }
        } );
        this.fields = fields;
        setTitle( I18N.get( "BBoxPanel.title" ) );
    }

    private static JPanel makePanel( JTextField[] fields ) {
        JPanel p = new JPanel();
        GridBagConstraints gb = GuiUtils.initPanel( p );
        gb.anchor = GridBagConstraints.WEST;
        String[] labels = { I18N.get( "BBoxPanel.minx" ), I18N.get( "BBoxPanel.miny" ), I18N.get( "BBoxPanel.maxx" ),
                           I18N.get( "BBoxPanel.maxy" ) };
        // Each pass puts a label in column 0 and its field in column 1, then moves down a row;
        // labels has four entries, matching the four fields.
        for ( int i = 0; i < fields.length; ++i ) {
            gb.gridx = 0;
            p.add( new JLabel( labels[i] ), gb );
            ++gb.gridx;
            p.add( fields[i], gb );
            ++gb.gridy;
        }
        return p;
    }

    /**
     * @return true, if the dialog was closed with OK
     */
    public boolean okPressed() {
        return clickedOk;
    }

    /**
     * @return the box as entered (valid only after OK)
     */
    public Envelope getBBox() {
        // Fields 0 and 1 form the min corner and fields 2 and 3 the max corner, with null passed
        // as the CRS; a field that is no number throws NumberFormatException here.
        return GeometryFactory.createEnvelope( new Position( value( 0 ), value( 1 ) ),
                                               new Position( value( 2 ), value( 3 ) ), null );
    }

    private double value( int i ) {
        return Double.parseDouble( fields[i].getText() );
    }
}
