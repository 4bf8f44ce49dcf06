package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.deegree.ogcbase.CommonNamespaces;

/**
 * Asks for the name and namespace of a new feature type; its schema file goes to the data directory.
 */
public class NewFeatureTypePanel extends JPanel {

    private static final long serialVersionUID = 4372164460372361640L;

    public final JTextField name = new JTextField( 20 );

    /**
     * editable, showing the namespace list
     */
    public final JComboBox<String> namespace;

    /**
     * This is the caller's vector, so namespaces added here show up in the caller's list too.
     */
    private final Vector<String> namespaces;

    private final File dataDir;

    /**
     * @param namespaces
     *            the known namespaces (the deegree app namespace if empty); a new one is added
     * @param dataDir
     */
    public NewFeatureTypePanel( Vector<String> namespaces, File dataDir ) {
        this.namespaces = namespaces;
        this.dataDir = dataDir;
        // An empty list gets the app namespace, so the box always has an entry.
        if ( namespaces.isEmpty() ) {
            namespaces.add( CommonNamespaces.getNamespaceContext().getNamespaceURI( "app" ) );
        }
        namespace = new JComboBox<String>( namespaces );
        namespace.setEditable( true );
        GridBagConstraints gb = GuiUtils.initPanel( this );
        gb.anchor = GridBagConstraints.WEST;
        add( new JLabel( I18N.get( "General.name" ) ), gb );
        ++gb.gridy;
        add( new JLabel( I18N.get( "NewFeatureTypePanel.namespace" ) ), gb );
        gb.gridx = 1;
        add( namespace, gb );
        --gb.gridy;
        add( name, gb );
    }

    /**
     * @return the new feature type, its schema file is name.xsd in the data directory
     */
    public FeatureType getFeatureType() {
        // The editor's item holds typed text even if it was never committed as the selection.
        String ns = namespace.getEditor().getItem().toString().trim();
        // A new namespace is appended once to the shared vector.
        if ( !namespaces.contains( ns ) ) {
            namespaces.add( ns );
        }
        String n = name.getText().trim();
        // The name "roads" gives the schema file roads.xsd in dataDir.
        return new FeatureType( n, ns, new File( dataDir, n + ".xsd" ), null, null );
    }

    @Override
    public String toString() {
        return I18N.get( "NewFeatureTypePanel.title" );
    }
}
