// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.ui.plugin;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import com.vividsolutions.jump.workbench.ui.WorkbenchFrame;

/** Puts plug-in menu items into the frame's menu bar. */
public class FeatureInstaller {

    private final JMenuBar menuBar;

    public FeatureInstaller( WorkbenchFrame frame ) {
        menuBar = frame.getJMenuBar();
    }

    /** Adds an item at the end of the menu named by the path (e.g. "Plugins", "OWS"), creating missing menus. */
    public void addMainMenuItem( String[] menuPath, String name, ActionListener listener ) {
        JMenu menu = null;
        for ( String text : menuPath ) {
            JMenu next = null;
            int count = menu == null ? menuBar.getMenuCount() : menu.getItemCount();
            for ( int i = 0; i < count && next == null; ++i ) {
                Object item = menu == null ? menuBar.getMenu( i ) : menu.getItem( i );
                if ( item instanceof JMenu && text.equals( ( (JMenu) item ).getText() ) ) {
                    next = (JMenu) item;
                }
            }
            if ( next == null ) {
                next = new JMenu( text );
                if ( menu == null ) {
                    menuBar.add( next );
                } else {
                    menu.add( next );
                }
            }
            menu = next;
        }
        JMenuItem item = new JMenuItem( name );
        item.addActionListener( listener );
        if ( menu == null ) {
            menuBar.add( item );
        } else {
            menu.add( item );
        }
        menuBar.revalidate();
    }
}
