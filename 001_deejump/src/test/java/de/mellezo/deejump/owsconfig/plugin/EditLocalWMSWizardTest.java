/*
 * Tests the local WMS edit wizard. One test injects a roads layer, with a style resource and a
 * legend file, into the WMS template. It then removes that layer, adds a rivers layer, and edits
 * service metadata and map formats through three handlers queued in the order their dialogs open.
 * After finishing it checks the written XML and which files were deleted. The other test lists
 * four files, three of them unusable. It checks when Next is enabled or refused, counts the
 * message boxes shown, and checks how the wizard reorders the stored file list.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChooseLocalConfigurationPanel;
import de.mellezo.deejump.owsconfig.ui.LayerTreePanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.junit.Test;
import org.w3c.dom.Element;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

public class EditLocalWMSWizardTest {

    /**
     * Collects c and every component below it that is of type, depth first with parents before
     * children. Handlers index into this order, so fs.get(0) is the first text field in the dialog
     * tree.
     */
    static <T> List<T> all( Component c, Class<T> type, List<T> list ) {
        if ( type.isInstance( c ) ) {
            list.add( type.cast( c ) );
        }
        // Non-containers iterate over an empty array, ending the recursion.
        for ( Component k : c instanceof Container ? ( (Container) c ).getComponents() : new Component[0] ) {
            all( k, type, list );
        }
        return list;
    }

    static String template( String name )
                            throws Exception {
        // Reads a classpath resource as a file through its URI and decodes it as UTF-8.
        return new String( Files.readAllBytes( Paths.get( EditLocalWMSWizard.class.getResource( "/de/mellezo/deejump/owsconfig/"
                                                                                               + name ).toURI() ) ),
                           "UTF-8" );
    }

    static String write( File dir, String name, String text )
                            throws Exception {
        Files.write( new File( dir, name ).toPath(), text.getBytes( "UTF-8" ) );
        // Returns the path string, the form the blackboard file lists hold.
        return new File( dir, name ).getPath();
    }

    static Wizard wizard( PlugInContext context, String... files ) {
        Blackboard bb = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        // The list is stored before getWizard, which reads it when building the wizard.
        GuiUtils.putList( bb, "OWSConfigPlugin.fileListWMS", asList( files ) );
        return EditLocalWMSWizard.getWizard( context );
    }

    static List<String> strings( XMLFragment doc, String path )
                            throws Exception {
        // Uses unprefixed names with no namespace context. The union paths return values in
        // document order, which the list assertions rely on.
        return asList( XMLTools.getNodesAsStrings( doc.getRootElement(), path, null ) );
    }

    @Test
    public void editLayersAndServiceThenFinish()
                            throws Exception {
        File dir = Files.createTempDirectory( "wms" ).toFile();
        String roads = "<Layer><Name>roads</Name><Title>Roads</Title><Style><Name>default</Name>"
                       + "<deegreewms:StyleResource>roads.xml</deegreewms:StyleResource><LegendURL>"
                       + "<OnlineResource xlink:href=\"roads.png\"/></LegendURL></Style></Layer>";
        // The replacement nests roads inside the template layer, just before that layer's closing
        // tag. It only matches if the template has exactly this whitespace between the Style and
        // Layer closing tags.
        final String conf = write( dir, "wms_configuration.xml",
                                   template( "wmstemplate.xml" ).replace( "</Style>\n    </Layer>", "</Style>" + roads
                                                                                                      + "</Layer>" ) );
        // roads.xml and roads.png belong to the roads layer and must be deleted with it;
        // styles.xml must survive.
        for ( String f : asList( "roads.xml", "roads.png", "styles.xml" ) ) {
            write( dir, f, "x" );
        }
        final PlugInContext context = Dialogs.workbench();
        // Values are captured here and checked after the wizard run. Handlers run inside the
        // watcher's poll, so an assertion failing there would not fail the test.
        final List<String> read = new ArrayList<String>();
        // The first two text fields are the new layer's name and title, which appear as "Rivers
        // (rivers)".
        Dialogs.expect( d -> { // new layer
            List<JTextField> fs = all( d, JTextField.class, new ArrayList<JTextField>() );
            fs.get( 0 ).setText( "rivers" );
            fs.get( 1 ).setText( "Rivers" );
            Dialogs.button( d, I18N.get( "General.ok" ) ).doClick();
        } );
        // Fields 0 and 6 are read before editing and are expected to hold "OGC:WMS" and "postal".
        // Field 3 becomes the contact person.
        Dialogs.expect( d -> { // service metadata
            List<JTextField> fs = all( d, JTextField.class, new ArrayList<JTextField>() );
            read.add( fs.get( 0 ).getText() );
            read.add( fs.get( 6 ).getText() );
            fs.get( 0 ).setText( "MyWMS" );
            fs.get( 1 ).setText( "My title" );
            fs.get( 3 ).setText( "Jane Doe" );
            // After the second checkbox is cleared, the written GetMap is expected to keep its
            // HTTP Get entry and have no Post entry.
            all( d, JCheckBox.class, new ArrayList<JCheckBox>() ).get( 1 ).setSelected( false );
            // Posted for the same reason as in the other wizard tests: the formats dialog opens
            // modally and must be answered by a later poll.
            SwingUtilities.invokeLater( () -> {
                Dialogs.button( d, I18N.get( "WMSPropertiesButton.editformats" ) ).doClick();
                Dialogs.button( d, I18N.get( "General.ok" ) ).doClick();
            } );
        } );
        // Moves gif out of and bmp into the selected formats, so GetMap lists png, jpeg and bmp.
        Dialogs.expect( d -> { // map formats: selected left, available right
            List<JList> ls = all( d, JList.class, new ArrayList<JList>() );
            ls.get( 0 ).setSelectedValue( "image/gif", false );
            Dialogs.button( d, ">" ).doClick();
            ls.get( 1 ).setSelectedValue( "image/bmp", false );
            Dialogs.button( d, "<" ).doClick();
            Dialogs.button( d, I18N.get( "General.ok" ) ).doClick();
        } );
        Dialogs.onEDT( () -> {
            Wizard wizard = wizard( context, conf );
            wizard.next.doClick();
            LayerTreePanel tree = Dialogs.find( wizard, LayerTreePanel.class );
            assertTrue( tree.isVisible() );
            // Row 0 is the root layer and row 1 the injected roads layer.
            assertEquals( "Roads (roads)", tree.tree.getPathForRow( 1 ).getLastPathComponent().toString() );
            tree.tree.setSelectionRow( 1 );
            Dialogs.button( tree, I18N.get( "General.remove" ) ).doClick();
            tree.tree.setSelectionRow( 0 );
            // With the root selected, Add opens the new-layer dialog, and the result takes row 1
            // where roads was.
            Dialogs.button( tree, I18N.get( "General.add" ) ).doClick();
            assertEquals( "Rivers (rivers)", tree.tree.getPathForRow( 1 ).getLastPathComponent().toString() );
            // Opens the metadata dialog, which in turn opens the formats dialog, consuming the
            // second and third handlers in order.
            Dialogs.button( tree, I18N.get( "LayerTreePanel.editmetadata" ) ).doClick();
            // Next on this step finishes, writes conf and disposes the wizard.
            wizard.next.doClick();
            assertFalse( wizard.isDisplayable() );
            return null;
        } );
        assertEquals( asList( "OGC:WMS", "postal" ), read );
        XMLFragment doc = new XMLFragment( new File( conf ) );
        assertEquals( asList( "MyWMS", "My title", "Jane Doe" ),
                      strings( doc, "Service/Name | Service/Title | //ContactPerson" ) );
        Element getMap = XMLTools.getElement( doc.getRootElement(), "Capability/Request/GetMap", null );
        assertEquals( asList( "image/png", "image/jpeg", "image/bmp" ), asList( XMLTools.getNodesAsStrings( getMap, "Format", null ) ) );
        assertEquals( 1, XMLTools.getElements( getMap, "DCPType/HTTP/Get", null ).size() );
        assertEquals( 0, XMLTools.getElements( getMap, "DCPType/HTTP/Post", null ).size() );
        assertEquals( asList( "Web map service", "Rivers" ), strings( doc, "Capability/Layer/Title | Capability/Layer/Layer/Title" ) );
        assertEquals( asList( "rivers" ), strings( doc, "//Layer/Name" ) );
        // Removing the layer deleted its style resource and legend but left unrelated files.
        assertFalse( new File( dir, "roads.xml" ).exists() );
        assertFalse( new File( dir, "roads.png" ).exists() );
        assertTrue( new File( dir, "styles.xml" ).exists() );
    }

    @Test
    public void badConfigurationsStayOnStepOne()
                            throws Exception {
        File dir = Files.createTempDirectory( "wms" ).toFile();
        // Not well-formed: the root element is never closed.
        final String bad = write( dir, "bad.xml", "<WMT_MS_Capabilities>" );
        final String wfs = write( dir, "wfs.xml", template( "wfstemplate.xml" ) );
        // Well-formed but without any layer.
        final String noLayer = write( dir, "nolayer.xml", "<WMT_MS_Capabilities/>" );
        final String good = write( dir, "wms_configuration.xml", template( "wmstemplate.xml" ) );
        final PlugInContext context = Dialogs.workbench();
        // messages is static and shared with earlier tests, so it is cleared before counting.
        Dialogs.messages.clear();
        Dialogs.onEDT( () -> {
            Wizard wizard = wizard( context, bad, wfs, noLayer, good );
            ChooseLocalConfigurationPanel panel = Dialogs.find( wizard, ChooseLocalConfigurationPanel.class );
            assertFalse( wizard.next.isEnabled() );
            panel.locations.setSelectedIndex( 1 );
            assertFalse( wizard.next.isEnabled() );
            // Selecting noLayer moves it to the front: the list goes from bad, wfs, noLayer, good
            // to noLayer, bad, wfs, good. Next becomes enabled for it.
            panel.locations.setSelectedIndex( 2 );
            assertEquals( asList( noLayer, bad, wfs, good ), panel.getServices() );
            assertEquals( noLayer, panel.locations.getSelectedItem() );
            assertTrue( wizard.next.isEnabled() );
            wizard.next.doClick();
            // Next refuses noLayer and stays on this step.
            assertTrue( panel.isVisible() );
            // After the reordering, index 3 is good, which Next accepts.
            panel.locations.setSelectedIndex( 3 );
            wizard.next.doClick();
            assertFalse( panel.isVisible() );
            wizard.dispose();
            return null;
        } );
        // One message box for each of the three unusable files.
        assertEquals( Collections.nCopies( 3, I18N.get( "OWSConfigPlugin.badconfig" ) ), Dialogs.messages );
        Blackboard bb = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        // The stored list starts with the file last chosen, good, followed by the order left after
        // choosing noLayer.
        assertEquals( asList( good, noLayer, bad, wfs ), GuiUtils.getList( bb, "OWSConfigPlugin.fileListWMS" ) );
    }
}
