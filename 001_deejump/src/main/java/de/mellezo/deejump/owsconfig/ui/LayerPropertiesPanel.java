package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Asks for the properties of a new WMS layer: name, title, abstract, scale range, the CRSs the layer offers (chosen
 * from the known ones) and the CRS of its data.
 */
public class LayerPropertiesPanel extends JPanel {

    private static final long serialVersionUID = 3304671538213957024L;

    public final JTextField name = new JTextField( 20 );

    public final JTextField title = new JTextField( 20 );

    public final JTextArea abstract_ = new JTextArea( 4, 20 );

    /**
     * The scale range defaults to 1 up to 1000000000.
     */
    public final JTextField minscale = new JTextField( "1", 10 );

    public final JTextField maxscale = new JTextField( "1000000000", 10 );

    /**
     * the CRSs the layer offers
     */
    public final Vector<String> selectedCRSList = new Vector<String>();

    private final Vector<String> availableCRSList = new Vector<String>();

    private final List<String> known;

    /**
     * editable, the CRS of the layer's data
     */
    public final JComboBox<String> dataCRS;

    private final JPanel crsPanel = new JPanel( new BorderLayout() );

    /**
     * @param layerName
     *            proposed as name and title
     * @param crsList
     *            the known CRSs, not empty; the first is proposed as the data's CRS and offered
     */
    public LayerPropertiesPanel( String layerName, List<String> crsList ) {
        known = crsList;
        name.setText( layerName );
        title.setText( layerName );
        // Built on a copy, so adding choices later doesn't change crsList.
        dataCRS = new JComboBox<String>( new Vector<String>( crsList ) );
        dataCRS.setEditable( true );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        String[] labels = { "General.name", "General.title", "LayerPropertiesPanel.abstract",
                           "LayerPropertiesPanel.minscale", "LayerPropertiesPanel.maxscale",
                           "LayerPropertiesPanel.datacrs" };
        JComponent[] cs = { name, title, new JScrollPane( abstract_ ), minscale, maxscale, dataCRS };
        for ( int i = 0; i < labels.length; ++i ) {
            gb.gridx = 0;
            // Each label and its field share row i (0 to 5); the CRS panel goes below them in row
            // 6.
            gb.gridy = i;
            add( new JLabel( I18N.get( labels[i] ) ), gb );
            ++gb.gridx;
            add( cs[i], gb );
        }
        gb.gridx = 0;
        ++gb.gridy;
        gb.gridwidth = 2;
        add( crsPanel, gb );
        // Throws IndexOutOfBoundsException for an empty crsList. At start only the first CRS is
        // offered.
        setCRSList( crsList.subList( 0, 1 ) );
    }

    /**
     * Offers these CRSs (the others known stay available) and adds them to the choices of the data's CRS.
     * 
     * @param crsList
     */
    public void setCRSList( List<String> crsList ) {
        selectedCRSList.clear();
        availableCRSList.clear();
        for ( String crs : crsList ) {
            // Duplicates are dropped. With known [A, B, C] and [B, B, D], the offered list is [B,
            // D] and the available list is [A, C].
            if ( !selectedCRSList.contains( crs ) ) {
                selectedCRSList.add( crs );
            }
            // The cast holds because a combo box built from a Vector uses a DefaultComboBoxModel.
            // Offered CRSs not yet among the choices are added; none are removed.
            if ( ( (DefaultComboBoxModel<String>) dataCRS.getModel() ).getIndexOf( crs ) < 0 ) {
                dataCRS.addItem( crs );
            }
        }
        for ( String crs : known ) {
            if ( !selectedCRSList.contains( crs ) ) {
                availableCRSList.add( crs );
            }
        }
        // The left/right chooser is rebuilt on the new lists rather than updated in place.
        crsPanel.removeAll();
        crsPanel.add( new ListLeftRightPanel( selectedCRSList, availableCRSList,
                                              I18N.get( "LayerPropertiesPanel.crs" ) ) );
        crsPanel.revalidate();
    }

    @Override
    public String toString() {
        return I18N.get( "LayerPropertiesPanel.title" );
    }
}
