package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows labels with their values, e.g. the choices made in a wizard.
 */
public class SummaryPanel extends JPanel {

    private static final long serialVersionUID = -8853453232669066402L;

    /**
     * the labels that show the values
     */
    public final List<JLabel> values = new LinkedList<JLabel>();

    /**
     * @param keys
     * @param values
     *            one for each key
     */
    public SummaryPanel( List<JLabel> keys, List<String> values ) {
        // values must have at least as many entries as keys.
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.NORTHWEST;
        for ( int i = 0; i < keys.size(); ++i ) {
            JLabel value = new JLabel( values.get( i ) );
            // Kept in key order, so setTexts can address them by index.
            this.values.add( value );
            gb.gridx = 0;
            add( keys.get( i ), gb );
            gb.gridx = 1;
            add( value, gb );
            ++gb.gridy;
        }
    }

    /**
     * @param texts
     *            the new values, in the order of the keys
     */
    public void setTexts( List<String> texts ) {
        // texts may be shorter than the keys; the remaining labels keep their text. It must not be
        // longer.
        for ( int i = 0; i < texts.size(); ++i ) {
            values.get( i ).setText( texts.get( i ) );
        }
    }

    @Override
    public String toString() {
        return I18N.get( "SummaryPanel.title" );
    }
}
