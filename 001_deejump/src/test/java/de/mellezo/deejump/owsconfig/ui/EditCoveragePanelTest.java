/*
 * Tests EditCoveragePanel against a coverage offering element parsed from a temporary file: fields
 * are stored trimmed, a missing element gives one message, and the bounding box dialog refuses a
 * non-numeric coordinate and writes the envelope only on a valid OK. The public static helpers
 * find text fields depth first, fill them in order and read nodes with the deegree namespace
 * context, so other tests can reuse them.
 */
package de.mellezo.deejump.owsconfig.ui;

import static org.junit.Assert.assertEquals;

import de.mellezo.deejump.Dialogs;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.deegree.ogcbase.CommonNamespaces;
import org.junit.Test;
import org.w3c.dom.Element;

public class EditCoveragePanelTest {

    /** @return the text fields below c, depth first */
    public static List<JTextField> fields( Container c ) {
        // A text field is taken but not searched further, other containers are searched
        // recursively, so the order is the depth first order of getComponents.
        List<JTextField> list = new ArrayList<JTextField>();
        for ( Component child : c.getComponents() ) {
            if ( child instanceof JTextField ) {
                list.add( (JTextField) child );
            } else if ( child instanceof Container ) {
                list.addAll( fields( (Container) child ) );
            }
        }
        return list;
    }

    public static void set( List<JTextField> fs, String... texts ) {
        // Only the first texts.length fields are set; more texts than fields throws
        // IndexOutOfBoundsException.
        for ( int i = 0; i < texts.length; ++i ) {
            fs.get( i ).setText( texts[i] );
        }
    }

    public static String text( Element e, String path )
                            throws Exception {
        return XMLTools.getRequiredNodeAsString( e, path, CommonNamespaces.getNamespaceContext() );
    }

    public static String envelope( Element e )
                            throws Exception {
        // Each gml:pos holds two coordinates, so the result is four numbers, e.g. "5.0 50.0 6.0
        // 52.5".
        return text( e, "wcs:lonLatEnvelope/gml:pos[1]" ) + " " + text( e, "wcs:lonLatEnvelope/gml:pos[2]" );
    }

    /** Stores trimmed values and reports a missing element; the envelope changes only on a valid OK. */
    @Test
    public void storeAndEnvelope()
                            throws Exception {
        File f = File.createTempFile( "coverage", ".xml" );
        // The first pos is separated by a space and the second by a comma; the dialog shows them
        // as 1.0 and 4.0, so both forms are read.
        Files.write( f.toPath(), ( "<CoverageOfferingBrief xmlns='http://www.opengis.net/wcs' "
                                   + "xmlns:gml='http://www.opengis.net/gml'><description>d</description>"
                                   + "<name> n </name><lonLatEnvelope><gml:pos>1 2</gml:pos><gml:pos>3,4</gml:pos>"
                                   + "</lonLatEnvelope></CoverageOfferingBrief>" ).getBytes() );
        Element conf = new XMLFragment( f ).getRootElement();
        // The element stays usable in memory after the file is gone.
        f.delete();
        EditCoveragePanel p = new EditCoveragePanel();
        List<JTextField> fs = fields( p );
        List<String> shown = new ArrayList<String>();
        // Cleared so the message counts below come only from this test.
        Dialogs.messages.clear();
        Dialogs.onEDT( () -> {
            p.setConf( conf );
            // Records field 1, the name trimmed to "n", and field 2, which starts empty.
            shown.add( fs.get( 1 ).getText() + "|" + fs.get( 2 ).getText() );
            set( fs, " D ", "N  ", "L" );
            p.storeFields();
            return null;
        } );
        assertEquals( "n|", shown.get( 0 ) );
        assertEquals( "D", text( conf, "wcs:description" ) );
        assertEquals( "N", text( conf, "wcs:name" ) );
        // storeFields reported exactly one message.
        assertEquals( 1, Dialogs.messages.size() );

        // a coordinate that is no number is refused with a message, then the mended box is written
        Dialogs.expect( d -> {
            List<JTextField> bs = fields( d );
            // Fields 0 and 3 show the lower x and upper y of the read envelope.
            shown.add( bs.get( 0 ).getText() + " " + bs.get( 3 ).getText() );
            set( bs, " 5", "50", "x", "52.5" );
            // Deferred so the clicks run once the dialog is shown; the first OK is refused because
            // of "x" and adds a message, then "6" makes the second OK valid.
            SwingUtilities.invokeLater( () -> {
                Dialogs.button( d, "OK" ).doClick();
                bs.get( 2 ).setText( "6" );
                Dialogs.button( d, "OK" ).doClick();
            } );
        } );
        clickEnvelope( p );
        assertEquals( "1.0 4.0", shown.get( 1 ) );
        // One message from storeFields and one from the refused OK.
        assertEquals( 2, Dialogs.messages.size() );
        assertEquals( "5.0 50.0 6.0 52.5", envelope( conf ) );

        // cancelling leaves the envelope as it was
        Dialogs.expect( d -> {
            set( fields( d ), "0", "0", "0", "0" );
            Dialogs.button( d, "Cancel" ).doClick();
        } );
        clickEnvelope( p );
        assertEquals( "5.0 50.0 6.0 52.5", envelope( conf ) );
    }

    /** Clicks the envelope button of p and waits until its dialog is closed. */
    private static void clickEnvelope( Container p )
                            throws Exception {
        Dialogs.onEDT( () -> {
            // Runs inside onEDT, so the handler queued with Dialogs.expect must already be in
            // place.
            Dialogs.button( p, "Edit bounding box..." ).doClick();
            return null;
        } );
    }
}
