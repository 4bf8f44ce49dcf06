/*
 * Drives the local WFS wizard end to end on the Swing event thread, once from a PostGIS table and
 * once from a shapefile, and checks the feature type schema it writes under the configuration's
 * featuretypes directory. The context, the class setup and the helpers click and mapping come from
 * EditLocalWFSWizardTest, so start must run before any wizard opens. open prepares the SRS list,
 * adds a named feature type and stops at the data source choice. login only queues the answer to
 * the next database login dialog, so it must come before the click that opens that dialog. The
 * table test needs PostgreSQL at URL with the owsconfig account.
 */
package de.mellezo.deejump.owsconfig.plugin;

import static de.mellezo.deejump.owsconfig.plugin.EditLocalWFSWizardTest.click;
import static de.mellezo.deejump.owsconfig.plugin.EditLocalWFSWizardTest.mapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.mellezo.deejump.Dialogs;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChoicePanel;
import de.mellezo.deejump.owsconfig.ui.DBLoginPanel;
import de.mellezo.deejump.owsconfig.ui.DBTablePanel;
import de.mellezo.deejump.owsconfig.ui.FeatureTypesPanel;
import de.mellezo.deejump.owsconfig.ui.NewFeatureTypePanel;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.SelectShapePanel;
import de.mellezo.deejump.owsconfig.ui.SummaryPanel;
import de.mellezo.deejump.util.Wizard;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import javax.swing.JLabel;

import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLTools;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalWFSWizardTest {

    /**
     * Used three ways: to create the table over JDBC, as the choice in the login dialog, and as
     * the text expected in the summary and in the schema's JDBCConnection.
     */
    static final String URL = "jdbc:postgresql://localhost:5432/owsconfig";

    @BeforeClass
    public static void start()
                            throws Exception {
        // Reuses the other test's class setup, which provides the context that open hands to the
        // wizard.
        EditLocalWFSWizardTest.start();
    }

    /** opens the wizard on the new configuration and adds the feature type, up to the data source choice */
    static Wizard open( final String name )
                            throws Exception {
        // The wizard offers only this one SRS; the shapefile test later finds EPSG:31467 on its
        // geometry mapping.
        EditLocalWFSWizardTest.putList( "OWSConfigPlugin.srsList", Collections.singletonList( "EPSG:31467" ) );
        Wizard wizard = Dialogs.onEDT( () -> LocalWFSWizard.getWizard( EditLocalWFSWizardTest.context ) );
        click( wizard.next );
        // Queues the answer for the dialog that the Add click below opens: it types the feature
        // type name and confirms.
        Dialogs.expect( d -> {
            Dialogs.find( d, NewFeatureTypePanel.class ).name.setText( name );
            Dialogs.button( d, "OK" ).doClick();
        } );
        click( Dialogs.button( Dialogs.find( wizard, FeatureTypesPanel.class ), I18N.get( "General.add" ) ) );
        // Moves from the feature types page to the data source choice, where callers take over.
        click( wizard.next );
        return wizard;
    }

    /**
     * Joins the texts of labels 2 to 4 of the summary panel, each followed by "|", e.g.
     * "Shapefile|roads.shp|NAME, LANES, WIDTH|".
     */
    static String summary( Wizard wizard ) {
        String s = "";
        for ( JLabel l : Dialogs.find( wizard, SummaryPanel.class ).values.subList( 2, 5 ) ) {
            s += l.getText() + "|";
        }
        return s;
    }

    static void login( final String password ) {
        Dialogs.expect( d -> {
            DBLoginPanel p = Dialogs.find( d, DBLoginPanel.class );
            p.url.setSelectedItem( URL );
            p.username.setText( "owsconfig" );
            p.password.setText( password );
            Dialogs.button( d, "OK" ).doClick();
        } );
    }

    @Test
    public void createsFeatureTypeFromTable()
                            throws Exception {
        // The table is dropped and recreated on each run so its columns are known: id, name, area
        // and a geometry in SRID 4326.
        try ( Connection c = DriverManager.getConnection( URL, "owsconfig", "owsconfig" ) ) {
            c.createStatement().execute( "DROP TABLE IF EXISTS wfs_parcels" );
            c.createStatement().execute( "CREATE TABLE wfs_parcels (id integer PRIMARY KEY, name varchar(20), "
                                         + "area double precision, geom geometry(Geometry,4326))" );
        }
        // The parent directory of this file receives featuretypes/<name>.xsd when the wizard
        // finishes.
        File conf = EditLocalWFSWizardTest.newConfiguration();
        Wizard wizard = open( "parcels" );
        // Kept to show that a failed login leaves the wizard on the same page.
        String title = wizard.getTitle();
        login( "wrong" );
        click( wizard.next );
        assertTrue( Dialogs.messages.get( Dialogs.messages.size() - 1 ).startsWith( "A database error occurred" ) );
        assertEquals( title, wizard.getTitle() );

        login( "owsconfig" );
        click( wizard.next );
        final DBTablePanel tables = Dialogs.find( wizard, DBTablePanel.class );
        Dialogs.onEDT( () -> {
            // Selection runs on the event thread; choosing the table fills the SRS box from the
            // geometry column, hence 4326.
            tables.tables.setSelectedValue( "wfs_parcels", false );
            return null;
        } );
        assertEquals( "4326", tables.srs.getSelectedItem() );
        click( wizard.next );
        PropertiesPanel props = Dialogs.find( wizard, PropertiesPanel.class );
        // Row 1 is the name column; giving it the property name label yields label=name in the
        // mapping, and the insert box yields itrue.
        props.attributes.setValueAt( "label", 1, 0 );
        props.insert.setSelected( true );
        click( wizard.next );
        // Labels 2 to 4 hold source type, connection with table, and the property names after the
        // rename.
        assertEquals( "PostGIS|<html>" + URL + "<br>wfs_parcels</html>|id, label, area|", summary( wizard ) );
        click( wizard.next );
        File xsd = new File( conf.getParentFile(), "featuretypes/parcels.xsd" );
        assertEquals( "wfs_parcels itrue ufalse dfalse, parcels=id INTEGER , geom=geom GEOMETRY EPSG:4326, "
                      + "id=id INTEGER , label=name VARCHAR , area=area DOUBLE ", mapping( xsd ) );
        assertEquals( URL, XMLTools.getRequiredNodeAsString( new XMLFragment( xsd ).getRootElement(),
                                                             "//deegreewfs:JDBCConnection/deegreewfs:Url",
                                                             EditLocalWFSWizardTest.NS ) );
    }

    @Test
    public void createsFeatureTypeFromShapefile()
                            throws Exception {
        File conf = EditLocalWFSWizardTest.newConfiguration();
        Wizard wizard = open( "roads" );
        Dialogs.find( wizard, ChoicePanel.class ).buttons.get( 2 ).setSelected( true );
        click( wizard.next );
        String shp = new File( getClass().getResource( "/data/roads.shp" ).toURI() ).getPath();
        Dialogs.find( wizard, SelectShapePanel.class ).file.setSelectedItem( shp );
        click( wizard.next );
        click( wizard.next );
        assertEquals( "Shapefile|roads.shp|NAME, LANES, WIDTH|", summary( wizard ) );
        // a schema file that cannot be written keeps the wizard on the summary
        File xsd = new File( conf.getParentFile(), "featuretypes/roads.xsd" );
        // A directory under the schema's name makes the write fail; mkdirs must return true,
        // proving it did not exist before.
        assertTrue( xsd.mkdirs() );
        click( wizard.next );
        // Still displayable means the failed write did not close the wizard.
        assertTrue( wizard.isDisplayable() );
        // With the directory gone, the next finish can write the schema.
        xsd.delete();
        click( wizard.next );
        // Insert stays false because its box was never set, and the geometry takes the single SRS
        // prepared in open.
        String expected = "roads ifalse ufalse dfalse, roads=NAME VARCHAR , GEOMETRY=GEOMETRY GEOMETRY EPSG:31467, "
                          + "NAME=NAME VARCHAR , LANES=LANES INTEGER , WIDTH=WIDTH DOUBLE ";
        assertEquals( expected, mapping( xsd ) );

        // the edit wizard lists the new feature type and writes it back as it read it
        Wizard edit = Dialogs.onEDT( () -> EditLocalWFSWizard.getWizard( EditLocalWFSWizardTest.context ) );
        click( edit.next );
        FeatureTypesPanel panel = Dialogs.find( edit, FeatureTypesPanel.class );
        assertEquals( "[roads]", panel.getFeatureTypes().toString() );
        panel.types.setSelectedIndex( 0 );
        // The edit dialog is answered with OK unchanged, so the rewritten schema must equal the
        // one just checked.
        Dialogs.expect( Dialogs.click( "OK" ) );
        click( Dialogs.button( panel, I18N.get( "General.edit" ) ) );
        assertEquals( expected, mapping( xsd ) );
    }
}
