package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Lets the user choose a local configuration file from a list of recently used ones (most recent first) or add one.
 * The selected file is loaded and checked at once; a file that loads moves to the front of the list.
 */
public class ChooseLocalConfigurationPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 3263598512436920071L;

    /**
     * Loads a configuration file and checks that it is of the right kind (root element and its namespace).
     */
    public static class Handler {

        private final String namespace;

        private final String root;

        Handler( String namespace, String root ) {
            this.namespace = namespace;
            this.root = root;
        }

        /**
         * @param file
         * @return the configuration, or null if it is of another kind
         * @throws IOException
         * @throws SAXException
         */
        public XMLFragment load( File file )
                                throws IOException, SAXException {
            XMLFragment doc = new XMLFragment( file );
            Element e = doc.getRootElement();
            // A null namespace requires a root element with no namespace at all, as for WMS.
            boolean ns = namespace == null ? e.getNamespaceURI() == null : namespace.equals( e.getNamespaceURI() );
            // Returns null for a parseable file of another kind, so callers treat that the same as
            // a failed load.
            return ns && root.equals( e.getLocalName() ) ? doc : null;
        }
    }

    /** accepts WMS configurations */
    public static class WMSHandler extends Handler {
        public WMSHandler() {
            super( null, "WMT_MS_Capabilities" );
        }
    }

    /** accepts WFS configurations */
    public static class WFSHandler extends Handler {
        public WFSHandler() {
            super( "http://www.opengis.net/wfs", "WFS_Capabilities" );
        }
    }

    /** accepts WCS configurations */
    public static class WCSHandler extends Handler {
        public WCSHandler() {
            super( "http://www.opengis.net/wcs", "WCS_Capabilities" );
        }
    }

    /** the configuration files, the selected one is loaded */
    public JComboBox locations;

    /** true, if the selected file was loaded */
    public boolean serviceLoaded;

    private Vector<String> services;

    private Handler handler;

    private XMLFragment conf;

    private ActionListener listener;

    private JButton add = new JButton( I18N.get( "General.add" ) );

    private JButton remove = new JButton( I18N.get( "General.remove" ) );

    /**
     * Loads the first file, if any.
     * 
     * @param files
     *            the recently used files, most recent first
     * @param handler
     */
    public ChooseLocalConfigurationPanel( Vector<String> files, Handler handler ) {
        // The caller's vector is used and reordered in place, so the caller sees the new order.
        services = files;
        this.handler = handler;
        locations = new JComboBox( new DefaultComboBoxModel( services ) );
        locations.addActionListener( this );
        add.addActionListener( this );
        remove.addActionListener( this );

        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "ChooseLocalConfigurationPanel.file" ) ), gb );
        ++gb.gridy;
        add( GuiUtils.addWithSize( locations, 400, 0 ), gb );
        ++gb.gridx;
        add( add, gb );
        ++gb.gridx;
        add( remove, gb );
        // No listener is set yet, so the first load sends no event.
        load();
    }

    /**
     * @param listener
     *            called whenever the list or the loaded state changed
     */
    public void setActionListener( ActionListener listener ) {
        this.listener = listener;
    }

    /**
     * @return the files, most recent first
     */
    public Vector<String> getServices() {
        return services;
    }

    /**
     * @return the loaded configuration, or null
     */
    public XMLFragment getConfiguration() {
        return conf;
    }

    /**
     * @return the service address and the file of the loaded configuration, for a summary
     */
    public String describeConfiguration() {
        String address = "";
        try {
            // Takes the first xlink:href anywhere in the document and gives an empty string if
            // there is none.
            address = XMLTools.getNodeAsString( conf.getRootElement(), "//@xlink:href",
                                                CommonNamespaces.getNamespaceContext(), "" );
        } catch ( XMLParsingException e ) {
            // no address then
        }
        return "<html>" + address + "<br>" + locations.getSelectedItem() + "</html>";
    }

    private void show( String file ) {
        // Moves the file to the front without a duplicate. A new model selects its first entry,
        // which is this file.
        if ( file != null ) {
            services.remove( file );
            services.add( 0, file );
        }
        locations.setModel( new DefaultComboBoxModel( services ) );
    }

    private void load() {
        String file = (String) locations.getSelectedItem();
        // Cleared first, so a failed load leaves no stale configuration.
        conf = null;
        if ( file != null ) {
            try {
                conf = handler.load( new File( file ) );
            } catch ( IOException e ) {
                // shown below
            } catch ( SAXException e ) {
                // shown below
            }
            // Covers I/O errors, parse errors and files of the wrong kind alike. Only a file that
            // loads moves to the front.
            if ( conf == null ) {
                JOptionPane.showMessageDialog( this, I18N.get( "OWSConfigPlugin.badconfig" ),
                                               I18N.get( "OWSConfigPlugin.badconfigtitle" ), JOptionPane.ERROR_MESSAGE );
            } else {
                show( file );
            }
        }
        // The listener is told after every attempt, whether it succeeded or not.
        serviceLoaded = conf != null;
        if ( listener != null ) {
            listener.actionPerformed( new ActionEvent( this, 0, "loaded" ) );
        }
    }

    public void actionPerformed( ActionEvent e ) {
        // A chosen file goes to the front and is selected, then loaded below. Cancelling returns
        // without loading.
        if ( e.getSource() == add ) {
            JFileChooser chooser = new JFileChooser();
            if ( chooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
                return;
            }
            show( chooser.getSelectedFile().getAbsolutePath() );
        }
        // After removal, the new model selects the first remaining file, or nothing if the list is
        // empty.
        if ( e.getSource() == remove ) {
            services.remove( locations.getSelectedItem() );
            show( null );
        }
        // Combo box selections fall through to here as well, so every action ends with a reload.
        load();
    }

    @Override
    public String toString() {
        return I18N.get( "ChooseLocalConfigurationPanel.title" );
    }
}
