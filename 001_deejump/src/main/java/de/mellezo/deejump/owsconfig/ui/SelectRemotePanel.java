/*
 * Shows the services handed over through setServices in a single-selection list under a caption,
 * so at most one service can be picked.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.plugin.PluginUtils;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose one of the services of the configuration server.
 */
public class SelectRemotePanel extends JPanel implements PluginUtils.ServiceSettable {

    private static final long serialVersionUID = 2725914186565112404L;

    /**
     * the services, as the login gave them
     */
    public final JList<String> servicesList = new JList<String>();

    public SelectRemotePanel() {
        servicesList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "SelectRemotePanel.services" ) ), gb );
        ++gb.gridy;
        // The scroll pane, not the list, gets the fixed 300 by 200 size, so a long service list
        // scrolls instead of growing the panel.
        add( GuiUtils.addWithSize( new JScrollPane( servicesList ), 300, 200 ), gb );
    }

    public void setServices( Vector<String> services ) {
        // Replaces the whole list contents, and any earlier selection is dropped along with the
        // old data.
        servicesList.setListData( services );
    }

    @Override
    public String toString() {
        return I18N.get( "SelectRemotePanel.title" );
    }
}
