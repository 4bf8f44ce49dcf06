package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Lets the user choose one of several options with radio buttons.
 */
public class ChoicePanel extends JPanel {

    private static final long serialVersionUID = -5080437311466580768L;

    /**
     * one button per option, in the order of the options; the first is selected at start
     */
    public final List<JRadioButton> buttons = new LinkedList<JRadioButton>();

    private final String title;

    /**
     * @param options
     * @param title
     *            shown above the options
     */
    public ChoicePanel( List<String> options, String title ) {
        this.title = title;
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( title ), gb );
        ButtonGroup group = new ButtonGroup();
        for ( String o : options ) {
            // Only the first button is created selected, because the list is empty only then.
            JRadioButton b = new JRadioButton( o, buttons.isEmpty() );
            group.add( b );
            buttons.add( b );
            ++gb.gridy;
            add( b, gb );
        }
    }

    /**
     * @return the position of the selected option
     */
    public int getSelection() {
        // Returns -1 only if nothing is selected, which happens only when there are no options.
        for ( int i = 0; i < buttons.size(); ++i ) {
            if ( buttons.get( i ).isSelected() ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return title;
    }
}
