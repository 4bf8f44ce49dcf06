/*
 * Builds a WCS configuration with two coverage briefs, a and b, each naming a file under
 * coverages/. It registers that configuration as the only listed WCS file and drives the edit
 * wizard. Coverage a gets new texts and a new bounding box through two nested modal dialogs,
 * coverage b is removed, and Next finishes the wizard. The test then checks the written XML, which
 * coverage files still exist, and that the wizard was disposed.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static de.mellezo.deejump.owsconfig.ui.EditCoveragePanelTest.envelope;
import static de.mellezo.deejump.owsconfig.ui.EditCoveragePanelTest.fields;
import static de.mellezo.deejump.owsconfig.ui.EditCoveragePanelTest.set;
import static de.mellezo.deejump.owsconfig.ui.EditCoveragePanelTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.ui.CoveragePanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.junit.Test;
import org.w3c.dom.Element;

public class EditLocalWCSWizardTest {

    /**
     * Returns one CoverageOfferingBrief that uses name as description, name and label, with a unit
     * lon/lat envelope and a Configuration path pointing at coverages/name.xml.
     */
    static String coverage( String name ) {
        return "<CoverageOfferingBrief><description>" + name + "</description><name>" + name + "</name><label>"
               + name + "</label><lonLatEnvelope><gml:pos>0 0</gml:pos><gml:pos>1 1</gml:pos></lonLatEnvelope>"
               + "<deegreewcs:Configuration> coverages/" + name + ".xml</deegreewcs:Configuration>"
               + "</CoverageOfferingBrief>";
    }

    /** Edits one coverage and removes the other; Finish writes the file and deletes the removed one's file. */
    @Test
    public void editAndRemove()
                            throws Exception {
        File dir = Files.createTempDirectory( "wcs" ).toFile();
        File a = new File( dir, "coverages/a.xml" );
        File b = new File( dir, "coverages/b.xml" );
        // Creates the coverages directory before either file, since both files live in it.
        a.getParentFile().mkdir();
        a.createNewFile();
        b.createNewFile();
        File conf = new File( dir, "wcs_configuration.xml" );
        // The default wcs namespace and the gml and deegreewcs prefixes are declared here because
        // the coverage fragments use them without declaring them.
        Files.write( conf.toPath(), ( "<WCS_Capabilities xmlns='http://www.opengis.net/wcs' "
                                      + "xmlns:gml='http://www.opengis.net/gml' "
                                      + "xmlns:deegreewcs='http://www.deegree.org/wcs'><ContentMetadata>"
                                      + coverage( "a" ) + coverage( "b" )
                                      + "</ContentMetadata></WCS_Capabilities>" ).getBytes() );

        PlugInContext context = Dialogs.workbench();
        // The file list must be on the blackboard before the wizard is built, so the wizard sees
        // exactly this one file.
        GuiUtils.putList( PersistentBlackboardPlugIn.get( context.getWorkbenchContext() ),
                          "OWSConfigPlugin.fileListWCS", Arrays.asList( conf.getPath() ) );
        Wizard w = Dialogs.onEDT( () -> EditLocalWCSWizard.getWizard( context ) );
        CoveragePanel panel = Dialogs.find( w, CoveragePanel.class );
        Dialogs.onEDT( () -> {
            w.next.doClick();
            // Index 0 is the coverage that gets edited; index 1 is removed further down.
            panel.coverages.setSelectedIndex( 0 );
            return null;
        } );

        // Handlers are taken oldest first. This one answers the edit dialog that the Edit click
        // opens. It queues the bounding-box handler before clicking, so that handler is next in
        // line when the box appears.
        Dialogs.expect( d -> {
            set( fields( d ), " A2 ", " a2", "Label " );
            Dialogs.expect( box -> {
                set( fields( box ), "5", "50", "6", "51" );
                Dialogs.button( box, "OK" ).doClick();
            } );
            // The clicks are posted rather than made here. Opening the modal box inside the
            // handler would block the watcher's poll, and the box would never be answered. After
            // the box closes, OK closes the edit dialog.
            SwingUtilities.invokeLater( () -> {
                Dialogs.button( d, "Edit bounding box..." ).doClick();
                Dialogs.button( d, "OK" ).doClick();
            } );
        } );
        Dialogs.onEDT( () -> {
            // doClick returns only after the modal edit dialog has been answered and closed.
            Dialogs.button( panel, "Edit" ).doClick();
            return null;
        } );
        Dialogs.onEDT( () -> {
            panel.coverages.setSelectedIndex( 1 );
            Dialogs.button( panel, "Remove" ).doClick();
            // Next on this step finishes: it writes conf and deletes the removed coverage's file.
            w.next.doClick();
            return null;
        } );

        Element root = new XMLFragment( conf ).getRootElement();
        List<Element> cs = XMLTools.getElements( root, "*/wcs:CoverageOfferingBrief",
                                                 CommonNamespaces.getNamespaceContext() );
        // Only the edited coverage may remain.
        assertEquals( 1, cs.size() );
        Element c = cs.get( 0 );
        assertEquals( "A2|a2|Label", text( c, "wcs:description" ) + "|" + text( c, "wcs:name" ) + "|"
                                     + text( c, "wcs:label" ) );
        assertEquals( "5.0 50.0 6.0 51.0", envelope( c ) );
        assertTrue( a.exists() );
        assertFalse( b.exists() );
        assertFalse( w.isDisplayable() );
    }
}
