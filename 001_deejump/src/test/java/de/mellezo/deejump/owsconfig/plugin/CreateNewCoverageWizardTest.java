/*
 * Drives the coverage creation wizard end to end on the event dispatch thread through Dialogs. It
 * writes two tiny PNG tiles with world files into a temporary directory and fills the RTB panel
 * with parameters. A tile size that is not a number must keep the panel showing and raise a
 * message box, which the Dialogs watcher answers and records. The test then takes the copy-paste
 * route and checks the generated command lines. Finally a second wizard on the same workbench
 * context is read back to check that the entered values were kept.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.RTBInvoker;
import de.mellezo.deejump.owsconfig.ui.CopyPastePanel;
import de.mellezo.deejump.owsconfig.ui.RTBPanel;
import de.mellezo.deejump.util.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.Test;

import com.vividsolutions.jump.workbench.plugin.PlugInContext;

public class CreateNewCoverageWizardTest {

    /**
     * Depth-first search below c for a text field whose current text equals text exactly,
     * returning the first match or null. The test finds the tile size field by the value it shows,
     * "123", rather than by a name.
     */
    static JTextField field( Container c, String text ) {
        for ( Component k : c.getComponents() ) {
            if ( k instanceof JTextField && ( (JTextField) k ).getText().equals( text ) ) {
                return (JTextField) k;
            }
            JTextField f = k instanceof Container ? field( (Container) k, text ) : null;
            if ( f != null ) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void copyPasteThenRestore()
                            throws Exception {
        final File dir = Files.createTempDirectory( "cov" ).toFile();
        for ( int i = 0; i < 2; ++i ) {
            // Each world file holds x pixel size 0.1, two zero rotation terms, y pixel size -0.1,
            // then the upper-left x (i) and y (50). Tile 0 therefore starts at x 0 and tile 1 at x
            // 1.
            ImageIO.write( new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB ), "png", new File( dir, i + ".png" ) );
            Files.write( new File( dir, i + ".pgw" ).toPath(), ( "0.1\n0\n0\n-0.1\n" + i + "\n50\n" ).getBytes() );
        }
        final PlugInContext context = Dialogs.workbench();
        final RTBParams p = new RTBParams();
        p.rootDir = dir.getPath();
        p.outDir = new File( dir, "out" ).getPath();
        p.baseName = "Bicubic";
        p.interpolation = "Bicubic";
        p.srs = "EPSG:31468";
        // 123 is both the value checked at the end and the text used to locate its field.
        p.maxTileSize = 123;
        final String text = Dialogs.onEDT( () -> {
            Wizard wizard = CreateNewCoverageWizard.getWizard( context );
            RTBPanel rtb = Dialogs.find( wizard, RTBPanel.class );
            rtb.setParams( p );
            // Clearing first makes doClick always end with the box selected, and doClick also
            // fires the action listeners.
            rtb.dbcheckbox.setSelected( false );
            rtb.dbcheckbox.doClick();
            rtb.dbpanel.setUrls( Arrays.asList( "jdbc:postgresql://localhost/owsconfig" ) );
            // "12x" cannot be parsed, so Next must stay on this panel. The message box this raises
            // is answered by the watcher, and its text is checked after the wizard closes.
            field( rtb, "123" ).setText( "12x" );
            wizard.next.doClick();
            assertTrue( rtb.isVisible() );
            field( rtb, "12x" ).setText( "123" );
            wizard.next.doClick();
            assertFalse( rtb.isVisible() );
            // Chooses the copy-paste route, so the next Next shows the CopyPastePanel instead of
            // running anything.
            Dialogs.button( wizard, I18N.get( "CreateNewCoverageWizard.copypaste" ) ).doClick();
            wizard.next.doClick();
            wizard.dispose();
            return Dialogs.find( wizard, CopyPastePanel.class ).textarea.getText();
        } );
        // The expected message is the "notanumber" text filled in with the localized tile size
        // label.
        assertTrue( Dialogs.messages.contains( I18N.get( "RTBPanel.notanumber", I18N.get( "RTBPanel.maxtilesize" ) ) ) );
        String[] lines = text.split( "\n" );
        assertEquals( I18N.get( "CreateNewCoverageWizard.requestlookslike" ), lines[0] );
        assertTrue( lines[1].contains( RTBInvoker.RTB + " -outDir " + p.outDir + " -baseName Bicubic -rootDir " + dir ) );
        assertTrue( lines[1].contains( " -srs EPSG:31468 -worldFileType center -interpolation \"Bicubic\" " ) );
        // The double spaces and the bare "-table " at the end are the empty user, password and
        // table values, because p never sets them.
        assertTrue( lines[2].endsWith( RTBInvoker.INDEXER + " -dir " + p.outDir
                                       + " -url jdbc:postgresql://localhost/owsconfig -user  -password  -table " ) );

        // the next wizard shows the values entered
        RTBPanel rtb = Dialogs.onEDT( () -> Dialogs.find( CreateNewCoverageWizard.getWizard( context ), RTBPanel.class ) );
        // getParams reads Swing components, so it is run on the event dispatch thread.
        RTBParams q = Dialogs.onEDT( () -> rtb.getParams() );
        // Compares five values in one string, for example ".../outBicubic.../covEPSG:31468123" on
        // both sides, so any differing value fails the assertion.
        assertEquals( p.outDir + p.baseName + p.rootDir + p.srs + 123, q.outDir + q.baseName + q.rootDir + q.srs
                                                                       + q.maxTileSize );
        assertTrue( rtb.dbcheckbox.isSelected() && rtb.srsList.contains( p.srs ) );
        assertEquals( "jdbc:postgresql://localhost/owsconfig", q.dbparams.url );
    }
}
