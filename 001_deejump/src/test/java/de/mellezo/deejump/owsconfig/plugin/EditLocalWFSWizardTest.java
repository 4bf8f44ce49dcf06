/*
 * Tests the local WFS edit wizard against one workbench started for the whole class. Each test
 * sets the WFS file list on the persistent blackboard itself. The main test copies the WFS
 * template into a new directory and adds two feature type schemas. It then edits one mapping
 * through a queued dialog handler, removes the other feature type, edits service metadata and
 * finishes. It checks the rewritten schema, the deleted file and the saved title. The other test
 * checks that an empty file list leaves Next disabled. Buttons are pressed through click, which
 * waits on the event dispatch thread until the click's listeners, and any modal dialogs they open,
 * have returned.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.FeatureTypesPanel;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.WFSPropertiesPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class EditLocalWFSWizardTest {

    /**
     * Resolves the deegreewfs, xs and ows prefixes used in the XPath expressions below.
     */
    static final NamespaceContext NS = CommonNamespaces.getNamespaceContext();

    /**
     * Shared by both tests and set once before them, so each test must set its own file list.
     */
    static PlugInContext context;

    @BeforeClass
    public static void start()
                            throws Exception {
        context = Dialogs.workbench();
    }

    /** a WFS configuration from the template in a new directory, the only one listed */
    static File newConfiguration()
                            throws Exception {
        // A fresh temporary directory per call keeps tests from seeing each other's files.
        File conf = new File( Files.createTempDirectory( "wfs" ).toFile(), "wfs_configuration.xml" );
        // The resource path is absolute, so I18N only supplies the class loader.
        Files.copy( I18N.class.getResourceAsStream( "/de/mellezo/deejump/owsconfig/wfstemplate.xml" ), conf.toPath() );
        // Feature type schemas are placed in this folder next to the configuration.
        new File( conf.getParentFile(), "featuretypes" ).mkdir();
        putList( "OWSConfigPlugin.fileListWFS", Collections.singletonList( conf.getPath() ) );
        return conf;
    }

    static void putList( String key, List<String> list ) {
        GuiUtils.putList( PersistentBlackboardPlugIn.get( context.getWorkbenchContext() ), key, list );
    }

    /**
     * Runs doClick on the event dispatch thread and blocks until it returns. An exception thrown
     * by the click reaches the caller through onEDT.
     */
    static void click( final AbstractButton b )
                            throws Exception {
        Dialogs.onEDT( () -> {
            b.doClick();
            return null;
        } );
    }

    /**
     * Selects every feature type named name without scrolling; if none matches, the selection
     * stays as it was.
     */
    static void select( FeatureTypesPanel panel, String name ) {
        for ( FeatureType t : panel.getFeatureTypes() ) {
            if ( t.name.equals( name ) ) {
                panel.types.setSelectedValue( t, false );
            }
        }
    }

    /** @return table, transactions and each MappingField as property=field type srs */
    static String mapping( File xsd )
                            throws Exception {
        // Result format: "table iX uY dZ", then ", property=field type srs" for each MappingField
        // in document order.
        Element root = new XMLFragment( xsd ).getRootElement();
        // getRequired* calls throw if the element or node is missing, so a schema without them
        // fails the test.
        Element ta = XMLTools.getRequiredElement( root, "//deegreewfs:transaction", NS );
        String s = XMLTools.getRequiredNodeAsString( root, "//deegreewfs:table", NS ) + " i" + ta.getAttribute( "insert" )
                   + " u" + ta.getAttribute( "update" ) + " d" + ta.getAttribute( "delete" );
        for ( Element m : XMLTools.getElements( root, "//deegreewfs:MappingField", NS ) ) {
            // The property name comes from the nearest enclosing xs:element. An absent srs
            // attribute yields an empty string, which leaves the trailing space seen in "roads=id
            // INTEGER ".
            s += ", " + XMLTools.getRequiredNodeAsString( m, "ancestor::xs:element[1]/@name", NS ) + "="
                 + m.getAttribute( "field" ) + " " + m.getAttribute( "type" ) + " " + m.getAttribute( "srs" );
        }
        return s;
    }

    @Test
    public void editsFeatureTypesAndMetadata()
                            throws Exception {
        File conf = newConfiguration();
        File roads = new File( conf.getParentFile(), "featuretypes/roads.xsd" );
        File rivers = new File( roads.getParentFile(), "rivers.xsd" );
        Files.copy( getClass().getResourceAsStream( "/data/roads.xsd" ), roads.toPath() );
        // rivers.xsd is roads.xsd with every "roads" replaced, giving a second feature type with
        // the same layout.
        Files.write( rivers.toPath(), new String( Files.readAllBytes( roads.toPath() ), "UTF-8" ).replace( "roads",
                                                                                                          "rivers" ).getBytes( "UTF-8" ) );
        Wizard wizard = Dialogs.onEDT( () -> EditLocalWFSWizard.getWizard( context ) );
        // Moves past the configuration choice to the feature type list.
        click( wizard.next );
        FeatureTypesPanel panel = Dialogs.find( wizard, FeatureTypesPanel.class );
        assertEquals( 2, panel.getFeatureTypes().size() );
        assertFalse( Dialogs.button( panel, I18N.get( "General.add" ) ).isEnabled() );

        // Answers the property dialog opened by Edit. It renames row 0 to "label" with type "char"
        // and ticks delete. The expected mapping reflects this as "label=name CHAR" and "dtrue".
        Dialogs.expect( d -> {
            PropertiesPanel p = Dialogs.find( d, PropertiesPanel.class );
            p.attributes.setValueAt( "label", 0, 0 );
            p.attributes.setValueAt( "char", 0, 1 );
            p.delete.setSelected( true );
            Dialogs.button( d, "OK" ).doClick();
        } );
        select( panel, "roads" );
        click( Dialogs.button( panel, I18N.get( "General.edit" ) ) );
        // Reads the schema right after the click, so the edit is written when the dialog closes,
        // not when the wizard finishes.
        assertEquals( "roads itrue utrue dtrue, roads=id INTEGER , geom=geom GEOMETRY EPSG:4326, label=name CHAR , "
                      + "lanes=lanes INTEGER , width=width DOUBLE ", mapping( roads ) );

        select( panel, "rivers" );
        click( Dialogs.button( panel, I18N.get( "General.remove" ) ) );
        // Remove deletes the schema file at once, before the wizard finishes.
        assertFalse( rivers.exists() );
        assertEquals( "[roads]", panel.getFeatureTypes().toString() );

        // Answers the metadata dialog; field 0 is expected back as the service title.
        Dialogs.expect( d -> {
            Dialogs.find( d, WFSPropertiesPanel.class ).fields[0].setText( "Roads" );
            Dialogs.button( d, "OK" ).doClick();
        } );
        click( Dialogs.button( panel, I18N.get( "LayerTreePanel.editmetadata" ) ) );
        // Next on this step finishes and writes conf.
        click( wizard.next );
        assertEquals( "Roads", XMLTools.getRequiredNodeAsString( new XMLFragment( conf ).getRootElement(),
                                                                 "ows:ServiceIdentification/ows:Title", NS ) );
    }

    @Test
    public void emptyListKeepsNextDisabled()
                            throws Exception {
        // This test sets the list itself because the shared context may still hold the other
        // test's entry.
        putList( "OWSConfigPlugin.fileListWFS", Collections.<String> emptyList() );
        Wizard wizard = Dialogs.onEDT( () -> EditLocalWFSWizard.getWizard( context ) );
        assertFalse( wizard.next.isEnabled() );
    }
}
