package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.feature.AttributeType;
import com.vividsolutions.jump.feature.Feature;
import com.vividsolutions.jump.feature.FeatureSchema;
import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;
import com.vividsolutions.jump.workbench.ui.renderer.style.BasicStyle;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.ui.ChoicePanel;
import de.mellezo.deejump.owsconfig.ui.DBLoginPanel;
import de.mellezo.deejump.owsconfig.ui.DBTablePanel;
import de.mellezo.deejump.owsconfig.ui.FeatureTypesPanel;
import de.mellezo.deejump.owsconfig.ui.LayerPropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.LayerTreePanel;
import de.mellezo.deejump.owsconfig.ui.PanelDialog;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.SelectShapePanel;
import de.mellezo.deejump.owsconfig.ui.StackedPanel;
import de.mellezo.deejump.plugin.wfs.WFSLayer;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;

import org.deegree.datatypes.QualifiedName;
import org.deegree.datatypes.UnknownTypeException;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.deegree.framework.xml.XMLTools;
import org.deegree.io.dbaseapi.DBaseException;
import org.deegree.io.dbaseapi.DBaseField;
import org.deegree.io.shpapi.shape_new.ShapeFileReader;
import org.deegree.ogcbase.CommonNamespaces;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Actions and helpers the wizards share.
 */
public class PluginUtils {

    private static final ILogger LOG = LoggerFactory.getLogger( PluginUtils.class );

    /**
     * Every prefix used here (xs, gml, deegreewfs, deegreewms, xlink, sld, app) is resolved
     * through this shared context.
     */
    private static final NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * @param blackboard
     *            keeps the namespace list (a new namespace may have been added)
     * @param ftPanel
     * @return the action of a feature type panel: Next needs a selected feature type
     */
    public static Wizard.Action getFtPanelAction( final Blackboard blackboard, final FeatureTypesPanel ftPanel ) {
        return new Wizard.Action() {
            public boolean forward() {
                // Stores the namespaces on every Next, so one added in the panel is offered next
                // time.
                GuiUtils.putList( blackboard, "OWSConfigPlugin.namespacesList", ftPanel.getNamespaces() );
                return true;
            }

            public boolean backward() {
                return true;
            }

            public boolean canForward() {
                return ftPanel.getSelectedFeatureType() != null;
            }

            public void addListener( final ActionListener listener ) {
                // Each selection change makes the wizard ask canForward again, which enables Next
                // once a type is selected.
                ftPanel.types.addListSelectionListener( new ListSelectionListener() {
                    public void valueChanged( ListSelectionEvent e ) {
                        listener.actionPerformed( new ActionEvent( ftPanel, 0, "none" ) );
                    }
                } );
            }
        };
    }

    /**
     * The action of the data source choice (0 PostGIS, 1 Oracle, 2 shapefile): for a database it asks for the login
     * (the URLs of the blackboard's postgisList or oracleList), lists the database's tables in the table panel and
     * shows that panel in the stacked panel, for a shapefile it shows the shapefile panel. A failed login keeps the
     * wizard on the choice.
     * 
     * @param blackboard
     * @param loginPanel
     * @param tablePanel
     * @param stackedPanel
     *            with the shapefile panel at 0 and the table panel at 1
     * @param choicePanel
     * @return the action
     */
    public static Wizard.Action getChoicePanelAction( final Blackboard blackboard, final DBLoginPanel loginPanel,
                                                      final DBTablePanel tablePanel, final StackedPanel stackedPanel,
                                                      final ChoicePanel choicePanel ) {
        return new Wizard.Action() {
            public boolean forward() {
                // Position 2 of the choice, the shapefile: no login, stacked panel 0.
                if ( choicePanel.getSelection() == 2 ) {
                    stackedPanel.setVisible( 0 );
                    return true;
                }
                // Position 0 uses the PostGIS list, every other database position the Oracle list.
                String key = choicePanel.getSelection() == 0 ? "OWSConfigPlugin.postgisList"
                                                            : "OWSConfigPlugin.oracleList";
                loginPanel.setUrls( GuiUtils.getList( blackboard, key ) );
                PanelDialog dlg = new PanelDialog( (JFrame) null, loginPanel );
                dlg.setVisible( true );
                // Cancelling the login dialog keeps the wizard on the choice.
                if ( !dlg.clickedOk ) {
                    return false;
                }
                String url = loginPanel.getSelectedUrl();
                try {
                    // The tables are read before the URL list changes, so a URL whose login fails
                    // is not remembered.
                    tablePanel.tables.setListData( new Vector<String>(
                                                                      GuiUtils.getTables( url,
                                                                                          loginPanel.getUsername(),
                                                                                          loginPanel.getPassword() ) ) );
                } catch ( ClassNotFoundException e ) {
                    // Reported as an unknown error, not as a database error.
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( SQLException e ) {
                    showError( "OWSConfigPlugin.dberrormsg", "OWSConfigPlugin.dberrortitle", e );
                    return false;
                }
                // Moves the URL to the front without duplicates, e.g. [a, b, c] with b used
                // becomes [b, a, c].
                loginPanel.urls.remove( url );
                loginPanel.urls.add( 0, url );
                GuiUtils.putList( blackboard, key, loginPanel.urls );
                stackedPanel.setVisible( 1 );
                return true;
            }

            public boolean backward() {
                return true;
            }

            public boolean canForward() {
                return true;
            }

            public void addListener( ActionListener listener ) {
                // the choice is always complete
            }
        };
    }

    /**
     * Replaces the attributes of the feature type by the dBase fields of the chosen shapefile (names and SQL types)
     * and sets its SRS to the chosen one; keeps the shapefile and SRS lists on the blackboard.
     * 
     * @param featureType
     * @param blackboard
     * @param shape
     * @return false, if the shapefile could not be read (the user was told)
     */
    public static boolean updateFeatureTypeFromShape( FeatureType featureType, Blackboard blackboard,
                                                      SelectShapePanel shape ) {
        String file = shape.getShapeFileName();
        // Read before anything is cleared, so a shapefile that can't be read leaves the feature
        // type as it was.
        List<DBaseField> fields = getFields( file );
        if ( fields == null ) {
            return false;
        }
        featureType.attributeNames.clear();
        featureType.attributeTypes.clear();
        for ( DBaseField f : fields ) {
            featureType.attributeNames.add( f.name );
            featureType.attributeTypes.add( getSQLType( f ) );
        }
        // Taken from the editor text, so a typed SRS counts as well as a listed one.
        featureType.srs = String.valueOf( shape.srs.getEditor().getItem() ).trim();
        // Most recently used first, as with the URL lists.
        shape.files.remove( file );
        shape.files.add( 0, file );
        shape.srsList.remove( featureType.srs );
        shape.srsList.add( 0, featureType.srs );
        GuiUtils.putList( blackboard, "OWSConfigPlugin.fileListShape", shape.files );
        GuiUtils.putList( blackboard, "OWSConfigPlugin.srsList", shape.srsList );
        return true;
    }

    /**
     * @return the dBase fields of the shapefile, or null, if it could not be read (the user was told)
     */
    private static List<DBaseField> getFields( String file ) {
        try {
            return new ShapeFileReader( file ).read().getFields();
        } catch ( IOException e ) {
            showError( "General.anioerroroccurred", "General.io", e );
        } catch ( DBaseException e ) {
            showError( "General.anioerroroccurred", "General.io", e );
        }
        return null;
    }

    private static void showError( String msg, String title, Exception e ) {
        JOptionPane.showMessageDialog( null, I18N.get( msg, e.getLocalizedMessage() ), I18N.get( title ),
                                       JOptionPane.ERROR_MESSAGE );
    }

    private static String getSQLType( DBaseField f ) {
        // dBase codes: N numeric, F float, D date, L logical. Everything else, e.g. C, becomes
        // VARCHAR. The names match those FeatureType.xsType maps.
        switch ( f.type ) {
        case 'N':
            // N with decimals, e.g. N(10,2), gives DOUBLE; N(10,0) gives INTEGER.
            return f.decimals > 0 ? "DOUBLE" : "INTEGER";
        case 'F':
            return "DOUBLE";
        case 'D':
            return "DATE";
        case 'L':
            return "BOOLEAN";
        default:
            return "VARCHAR";
        }
    }

    /**
     * Applies the panel's edits to its feature type.
     * 
     * @param panel
     * @return the names of the feature type's attributes, separated by commas
     */
    public static String getAttributesString( PropertiesPanel panel ) {
        // Applies the panel's edits first, so the list shows the edited names, e.g. "id, name". No
        // attributes gives "".
        panel.updateFeaturetype();
        StringBuilder sb = new StringBuilder();
        for ( String name : panel.type.attributeNames ) {
            sb.append( sb.length() == 0 ? "" : ", " ).append( name );
        }
        return sb.toString();
    }

    /**
     * Builds the schema of a feature type whose attributes are (in this order) the columns of a table or the dBase
     * fields of a shapefile, some maybe renamed. The schema names the data store (deegreewfs:Backend POSTGIS,
     * ORACLE or SHAPE with its deegreewfs:JDBCConnection or deegreewfs:File), the first column is the gml:id, the
     * feature type's srs becomes the geometry's srid (with EPSG: if it is a bare number).
     * 
     * @param featureType
     * @param source
     *            0 PostGIS, 1 Oracle, 2 shapefile
     * @param table
     * @param user
     * @param pass
     * @param url
     * @param shape
     * @return the schema, or null, if the table or shapefile could not be read (the user was told)
     */
    public static XMLFragment getSchema( FeatureType featureType, int source, String table, String user, String pass,
                                         String url, SelectShapePanel shape ) {
        List<String> fields = new LinkedList<String>();
        // A shapefile's geometry is always mapped to the column GEOMETRY.
        String geom = "GEOMETRY";
        String file = null;
        if ( source == 2 ) {
            file = shape.getShapeFileName();
            List<DBaseField> fs = getFields( file );
            if ( fs == null ) {
                return null;
            }
            for ( DBaseField f : fs ) {
                fields.add( f.name );
            }
            // The table is the file name without .shp in any case, e.g. /data/Roads.SHP gives
            // Roads.
            table = new File( file ).getName().replaceAll( "(?i)\\.shp$", "" );
        } else {
            try {
                // Fills fields with the table's columns and returns the geometry column. The type
                // list is not used.
                geom = GuiUtils.getColumns( url, user, pass, table, fields, new LinkedList<String>() );
            } catch ( ClassNotFoundException e ) {
                GuiUtils.unknownError( LOG, e, null );
                return null;
            } catch ( SQLException e ) {
                showError( "OWSConfigPlugin.dberrormsg", "OWSConfigPlugin.dberrortitle", e );
                return null;
            } catch ( UnknownTypeException e ) {
                showError( "OWSConfigPlugin.dberrormsg", "OWSConfigPlugin.dberrortitle", e );
                return null;
            }
        }
        // Must run before export: it sets type.srid, which export writes as the geometry's srs.
        XMLFragment doc = newSchema( featureType, source, url, user, pass, file );
        // The first column is the gml:id, typed by attributeTypes at position 0. A table or
        // shapefile without columns makes get(0) throw.
        featureType.export( doc.getRootElement(), fields, geom, table, fields.get( 0 ), null );
        return doc;
    }

    /**
     * @param type
     * @param source
     *            0 PostGIS, 1 Oracle, 2 shapefile
     * @param url
     * @param user
     * @param pass
     * @param shapeFile
     *            for source 2
     * @return the start of the feature type's schema: its namespaces and the data store (deegreewfs:Backend with its
     *         deegreewfs:JDBCConnection or deegreewfs:File); the feature type's srs becomes its srid (with EPSG: if it
     *         is a bare number)
     */
    private static XMLFragment newSchema( FeatureType type, int source, String url, String user, String pass,
                                          String shapeFile ) {
        URI xs = URI.create( nsContext.getNamespaceURI( "xs" ) );
        URI wfs = URI.create( nsContext.getNamespaceURI( "deegreewfs" ) );
        XMLFragment doc = new XMLFragment( new QualifiedName( "xs", "schema", xs ) );
        Element root = doc.getRootElement();
        // Prefixes in attribute values (type="app:...", substitutionGroup="gml:_Feature") only
        // resolve through declarations on the root.
        for ( String prefix : new String[] { "xs", "gml", "deegreewfs" } ) {
            root.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix,
                                 nsContext.getNamespaceURI( prefix ) );
        }
        // export writes app:-prefixed type names, so app must be bound to the feature type's
        // namespace.
        root.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:app", type.namespace );
        root.setAttribute( "targetNamespace", type.namespace );
        root.setAttribute( "elementFormDefault", "qualified" );
        Element info = XMLTools.appendElement( XMLTools.appendElement( root, xs, "xs:annotation" ), xs, "xs:appinfo" );
        if ( source == 2 ) {
            XMLTools.appendElement( info, wfs, "deegreewfs:Backend", "SHAPE" );
            // The file is named without .shp, matched in any case. shapeFile must not be null for
            // source 2.
            XMLTools.appendElement( info, wfs, "deegreewfs:File", shapeFile.replaceAll( "(?i)\\.shp$", "" ) );
        } else {
            XMLTools.appendElement( info, wfs, "deegreewfs:Backend", source == 0 ? "POSTGIS" : "ORACLE" );
            Element jdbc = XMLTools.appendElement( info, wfs, "deegreewfs:JDBCConnection" );
            XMLTools.appendElement( jdbc, wfs, "deegreewfs:Driver", source == 0 ? "org.postgresql.Driver"
                                                                                : "oracle.jdbc.driver.OracleDriver" );
            XMLTools.appendElement( jdbc, wfs, "deegreewfs:Url", url );
            XMLTools.appendElement( jdbc, wfs, "deegreewfs:User", user );
            XMLTools.appendElement( jdbc, wfs, "deegreewfs:Password", pass );
        }
        // type.srs must not be null. A bare number gains the prefix, e.g. 4326 gives EPSG:4326;
        // EPSG:31467 stays as it is.
        type.srid = type.srs.matches( "\\d+" ) ? "EPSG:" + type.srs : type.srs;
        return doc;
    }

    /**
     * A panel that shows the services a login found.
     */
    public interface ServiceSettable {
        /**
         * @param services
         *            the entries to show for the user's services of the wanted type
         */
        void setServices( Vector<String> services );
    }

    /**
     * The action of the login panel: logs in to the chosen server (after an error the wizard stays on the panel),
     * keeps the server list on the blackboard and hands the user's services of the type to the panel, as
     * name.xml.
     * 
     * @param type
     *            WMS, WFS or WCS, null for all
     * @param blackboard
     * @param loginPanel
     * @param client
     * @param services
     * @return the action
     */
    public static Wizard.Action getLoginPanelAction( final String type, final Blackboard blackboard,
                                                     final RemoteLoginPanel loginPanel, final CfgServiceClient client,
                                                     final ServiceSettable services ) {
        return new Wizard.Action() {
            public boolean forward() {
                // Uses the editor text, so a server typed in counts as well as a listed one.
                String server = String.valueOf( loginPanel.server.getEditor().getItem() ).trim();
                if ( !client.loginGUI( server, loginPanel.username.getText(),
                                       new String( loginPanel.password.getPassword() ) ) ) {
                    // A failed login keeps the wizard on the login panel and leaves the server
                    // list unchanged.
                    return false;
                }
                loginPanel.serverList.remove( server );
                loginPanel.serverList.add( 0, server );
                GuiUtils.putList( blackboard, "OWSConfigPlugin.remoteserverlist", loginPanel.serverList );
                Vector<String> list = new Vector<String>();
                for ( String name : client.services.keySet() ) {
                    // The service type is compared ignoring case, so wms matches WMS.
                    if ( type == null || type.equalsIgnoreCase( client.services.get( name ) ) ) {
                        // For example, the service roads is offered as roads.xml.
                        list.add( name + ".xml" );
                    }
                }
                services.setServices( list );
                return true;
            }

            public boolean backward() {
                return true;
            }

            public boolean canForward() {
                return true;
            }

            public void addListener( ActionListener listener ) {
                // the login is always complete
            }
        };
    }

    /**
     * @param treePanel
     * @param layerPropPanel
     * @return the action of the layer tree: the new layer offers the CRSs of the chosen parent and its ancestors
     */
    public static Wizard.Action getLayerTreePanelAction( final LayerTreePanel treePanel,
                                                         final LayerPropertiesPanel layerPropPanel ) {
        return new Wizard.Action() {
            public boolean forward() {
                try {
                    // WMS layers inherit the CRSs of their enclosing layers, so those of all
                    // ancestors are offered.
                    layerPropPanel.setCRSList( Arrays.asList( XMLTools.getNodesAsStrings( treePanel.getSelectedLayer(),
                                                                                          "ancestor-or-self::Layer/SRS",
                                                                                          nsContext ) ) );
                    return true;
                } catch ( XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                }
            }

            public boolean backward() {
                return true;
            }

            public boolean canForward() {
                return true;
            }

            public void addListener( ActionListener listener ) {
                // the top layer is chosen if no other is
            }
        };
    }

    /**
     * @param context
     * @return the properties panel for a new layer named like the selected layer, with the blackboard's srsList
     */
    public static LayerPropertiesPanel getLayerPropPanel( PlugInContext context ) {
        Vector<String> srs = GuiUtils.getList( PersistentBlackboardPlugIn.get( context.getWorkbenchContext() ),
                                               "OWSConfigPlugin.srsList" );
        if ( srs.isEmpty() ) {
            // An empty list still gives the panel one CRS to offer.
            srs.add( "EPSG:4326" );
        }
        // Needs at least one selected layer in the workbench; the first one names the new layer.
        return new LayerPropertiesPanel( context.getWorkbenchContext().getLayerNamePanel().getSelectedLayers()[0].getName(),
                                         srs );
    }

    /**
     * @param blackboard
     *            keeps the srsList, the data's CRS first
     * @param layerPropPanel
     * @return the action of the layer properties: Next needs a name
     */
    public static Wizard.Action getLayerPropPanelAction( final Blackboard blackboard,
                                                         final LayerPropertiesPanel layerPropPanel ) {
        return new Wizard.Action() {
            public boolean forward() {
                String crs = String.valueOf( layerPropPanel.dataCRS.getEditor().getItem() ).trim();
                // Selects the trimmed text, so what was stored is what the combo shows.
                layerPropPanel.dataCRS.setSelectedItem( crs );
                Vector<String> list = GuiUtils.getList( blackboard, "OWSConfigPlugin.srsList" );
                // Most recently used first, without duplicates.
                list.remove( crs );
                list.add( 0, crs );
                GuiUtils.putList( blackboard, "OWSConfigPlugin.srsList", list );
                return true;
            }

            public boolean backward() {
                return true;
            }

            public boolean canForward() {
                // A name of blanks only does not count.
                return !layerPropPanel.name.getText().trim().isEmpty();
            }

            public void addListener( final ActionListener listener ) {
                layerPropPanel.name.getDocument().addDocumentListener( new DocumentListener() {
                    public void insertUpdate( DocumentEvent e ) {
                        listener.actionPerformed( new ActionEvent( layerPropPanel, 0, "none" ) );
                    }

                    public void removeUpdate( DocumentEvent e ) {
                        // Every kind of document change re-checks canForward.
                        insertUpdate( e );
                    }

                    public void changedUpdate( DocumentEvent e ) {
                        insertUpdate( e );
                    }
                } );
            }
        };
    }

    /**
     * @param layer
     * @return a panel showing the feature type of the layer's schema
     */
    public static PropertiesPanel getPropPanel( Layer layer ) {
        return new PropertiesPanel( getFeatureType( layer ) );
    }

    /**
     * @param layer
     * @param frame
     *            shows the wait cursor meanwhile
     * @return true, if all geometries of the layer are valid
     */
    public static boolean validateLayer( Layer layer, JFrame frame ) {
        frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        try {
            for ( Feature f : layer.getFeatureCollectionWrapper().getFeatures() ) {
                // Stops at the first invalid geometry.
                if ( !f.getGeometry().isValid() ) {
                    return false;
                }
            }
            return true;
        } finally {
            // The cursor is reset on every exit, the early return included.
            frame.setCursor( Cursor.getDefaultCursor() );
        }
    }

    /**
     * @param layer
     * @return the feature type of the layer's schema: named like the layer, in the namespace of its WFS feature
     *         type (app otherwise), with the schema file name.xsd, the non-geometry attributes with their SQL types
     *         and the WFS layer's SRS
     */
    public static FeatureType getFeatureType( Layer layer ) {
        boolean wfs = layer instanceof WFSLayer;
        // Only a WFS layer supplies its own namespace and CRS. Other layers get the app namespace
        // and a null srs.
        String ns = wfs ? ( (WFSLayer) layer ).getQualifiedName().getNamespace().toString()
                       : nsContext.getNamespaceURI( "app" );
        // The schema file is name.xsd with no directory.
        FeatureType type = new FeatureType( layer.getName(), ns, new File( layer.getName() + ".xsd" ),
                                            wfs ? ( (WFSLayer) layer ).getCrs() : null, null );
        FeatureSchema schema = layer.getFeatureCollectionWrapper().getFeatureSchema();
        for ( int i = 0; i < schema.getAttributeCount(); ++i ) {
            AttributeType t = schema.getAttributeType( i );
            // Geometry attributes are left out; export adds the geometry itself.
            if ( t != AttributeType.GEOMETRY ) {
                type.attributeNames.add( schema.getAttributeName( i ) );
                // Other types keep their toString form. FeatureType.xsType turns names it doesn't
                // know into xs:string.
                type.attributeTypes.add( t == AttributeType.STRING ? "VARCHAR" : t.toString() );
            }
        }
        return type;
    }

    /**
     * Writes the schema of the table an upload of the shapefile will create to the feature type's file: the id
     * column id, the geometry column geom, one column per dBase field (its name in lower case) for the feature
     * type's attributes in their order. The feature type's srs becomes its srid (with EPSG: if it is a bare
     * number).
     * 
     * @param source
     *            0 PostGIS, 1 Oracle
     * @param type
     * @param shapeFile
     * @param url
     *            of the database
     * @param user
     * @param pass
     * @param table
     */
    public static void exportFeatureTypeForFutureDB( int source, FeatureType type, String shapeFile, String url,
                                                     String user, String pass, String table ) {
        List<DBaseField> fs = getFields( shapeFile );
        if ( fs == null ) {
            return;
        }
        List<String> fields = new LinkedList<String>();
        for ( DBaseField f : fs ) {
            // Lower case, e.g. NAME becomes name, matching the columns the upload creates.
            fields.add( f.name.toLowerCase() );
        }
        // Source is only 0 or 1 here, so the null shapefile name is not used.
        XMLFragment doc = newSchema( type, source, url, user, pass, null );
        // The id column id (INTEGER) and the geometry column geom are fixed names of the uploaded
        // table.
        type.export( doc.getRootElement(), fields, "geom", table, "id", "INTEGER" );
        try {
            // type.file must have a parent path, or getParentFile returns null.
            type.file.getParentFile().mkdirs();
            write( doc, type.file );
        } catch ( IOException e ) {
            showError( "OWSConfigPlugin.writingfilemsg", "OWSConfigPlugin.writingfiletitle", e );
        }
    }

    private static void write( XMLFragment doc, File file )
                            throws IOException {
        // Written as UTF-8 whatever the platform default. The stream is closed even when pretty
        // printing fails.
        Writer out = new OutputStreamWriter( new FileOutputStream( file ), "UTF-8" );
        try {
            doc.prettyPrint( out );
        } catch ( TransformerException e ) {
            // Wrapped, so callers handle a single exception type.
            throw new IOException( e );
        } finally {
            out.close();
        }
    }

    /**
     * Like {@link #insertLayer(LayerTreePanel, LayerPropertiesPanel, FeatureType, Layer, boolean, File)}, with the
     * feature type's schema in the configuration's featuretypes folder already.
     */
    public static void insertLayer( LayerTreePanel treePanel, LayerPropertiesPanel layerPropPanel, FeatureType type,
                                    Layer layer, boolean style )
                            throws XMLParsingException, IOException {
        insertLayer( treePanel, layerPropPanel, type, layer, style, null );
    }

    /**
     * Adds a new layer (name, title, abstract, CRSs, scale range of the properties panel) below the layer chosen in
     * the tree and writes the WMS configuration. Its data source is the feature type (app:name) of the
     * configuration's local WFS (LOCALWFS_capabilities.xml, reading the featuretypes folder).
     * 
     * @param treePanel
     * @param layerPropPanel
     * @param type
     * @param layer
     *            the workbench layer
     * @param style
     *            true to give the new layer the workbench layer's current style (styles/name.xml)
     * @param ftFile
     *            the feature type's schema, copied into the featuretypes folder under the name of the feature type's
     *            file, null if it is there already
     * @throws XMLParsingException
     * @throws IOException
     */
    public static void insertLayer( LayerTreePanel treePanel, LayerPropertiesPanel layerPropPanel, FeatureType type,
                                    Layer layer, boolean style, File ftFile )
                            throws XMLParsingException, IOException {
        // getAbsoluteFile gives a relative configuration path a parent. Everything goes below that
        // folder.
        File dir = treePanel.confLocation.getAbsoluteFile().getParentFile();
        if ( ftFile != null ) {
            // Copied under the name of the feature type's file, not of ftFile.
            File file = new File( dir, "featuretypes/" + type.file.getName() );
            file.getParentFile().mkdirs();
            GuiUtils.writeURL( new FileOutputStream( file ), ftFile.toURI().toURL() );
        }
        URI wms = URI.create( nsContext.getNamespaceURI( "deegreewms" ) );
        String xlink = nsContext.getNamespaceURI( "xlink" );
        String name = layerPropPanel.name.getText().trim();
        // The new layer becomes the last child of the selected layer. WMS capabilities elements
        // are unqualified.
        Element l = XMLTools.appendElement( treePanel.getSelectedLayer(), null, "Layer" );
        l.setAttribute( "queryable", "1" );
        XMLTools.appendElement( l, null, "Name", name );
        XMLTools.appendElement( l, null, "Title", layerPropPanel.title.getText().trim() );
        // Abstract is only written when it is not blank.
        if ( !layerPropPanel.abstract_.getText().trim().isEmpty() ) {
            XMLTools.appendElement( l, null, "Abstract", layerPropPanel.abstract_.getText().trim() );
        }
        for ( String crs : layerPropPanel.selectedCRSList ) {
            XMLTools.appendElement( l, null, "SRS", crs );
        }
        // The layer name is also the style's file name, styles/name.xml, so it must be usable as a
        // file name.
        if ( style ) {
            XMLFragment sld;
            try {
                sld = extractStyle( name, layerPropPanel.minscale.getText().trim(),
                                    layerPropPanel.maxscale.getText().trim(), layer );
            } catch ( SAXException e ) {
                throw new IOException( e );
            }
            // The symbols folder is a sibling of styles, hence the ../symbols/ prefix in the
            // style.
            extractAndCopyGraphics( sld, new File( dir, "symbols" ), "../symbols/" );
            new File( dir, "styles" ).mkdirs();
            write( sld, new File( dir, "styles/" + name + ".xml" ) );
            Element s = XMLTools.appendElement( l, null, "Style" );
            XMLTools.appendElement( s, null, "Name", name );
            XMLTools.appendElement( s, null, "Title", layerPropPanel.title.getText().trim() );
            XMLTools.appendElement( s, wms, "deegreewms:StyleResource", "styles/" + name + ".xml" );
        }
        Element hint = XMLTools.appendElement( l, null, "ScaleHint" );
        hint.setAttribute( "min", layerPropPanel.minscale.getText().trim() );
        hint.setAttribute( "max", layerPropPanel.maxscale.getText().trim() );
        Element ds = XMLTools.appendElement( l, wms, "deegreewms:DataSource" );
        Element n = XMLTools.appendElement( ds, wms, "deegreewms:Name", "app:" + type.name );
        // Declares app on the element itself, so app:name resolves wherever the value is read.
        n.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:app", type.namespace );
        XMLTools.appendElement( ds, wms, "deegreewms:Type", "LOCALWFS" );
        Element res = XMLTools.appendElement( XMLTools.appendElement( ds, wms, "deegreewms:OWSCapabilities" ), wms,
                                              "deegreewms:OnlineResource" );
        res.setAttributeNS( xlink, "xlink:type", "simple" );
        res.setAttributeNS( xlink, "xlink:href", "LOCALWFS_capabilities.xml" );
        // Only here is the configuration file written. The schema, style and symbol files are
        // already on disk by then.
        write( treePanel.conf, treePanel.confLocation );
    }

    /**
     * Uploads the configurations and takes each one uploaded out of the map.
     * 
     * @param configurations
     *            their folders, by service name
     * @param client
     * @return false, if an upload failed (the user was told; it and the others after it stay in the map)
     */
    public static boolean putAll( Map<String, File> configurations, CfgServiceClient client ) {
        // An explicit iterator, so uploaded entries can be removed while looping.
        for ( Iterator<Map.Entry<String, File>> i = configurations.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, File> e = i.next();
            if ( !client.putConfigurationGUI( e.getKey(), e.getValue() ) ) {
                // Stops at the first failure. Later entries are not tried and stay in the map.
                return false;
            }
            i.remove();
        }
        return true;
    }

    /**
     * @param name
     *            of the style and the layer
     * @param minScale
     * @param maxScale
     * @param layer
     * @return the layer's basic style (fill and line colour, alpha, line width) as SLD (in the style collection
     *         template), with a symbolizer for the kind of its first geometry (points as squares) and the scale range
     * @throws IOException
     * @throws SAXException
     *             if the template could not be read
     */
    public static XMLFragment extractStyle( String name, String minScale, String maxScale, Layer layer )
                            throws IOException, SAXException {
        URI sld = URI.create( nsContext.getNamespaceURI( "sld" ) );
        XMLFragment doc = new XMLFragment( PluginUtils.class.getResource( "/de/mellezo/deejump/owsconfig/styles.xml" ) );
        // the template's comment tells of the collection
        Document d = doc.getRootElement().getOwnerDocument();
        // Only nodes before the root are removed; any after it stay.
        while ( d.getFirstChild() != d.getDocumentElement() ) {
            d.removeChild( d.getFirstChild() );
        }
        Element named = XMLTools.appendElement( doc.getRootElement(), sld, "sld:NamedLayer" );
        XMLTools.appendElement( named, sld, "sld:Name", name );
        Element style = XMLTools.appendElement( named, sld, "sld:UserStyle" );
        XMLTools.appendElement( style, sld, "sld:Name", name );
        Element rule = XMLTools.appendElement( XMLTools.appendElement( style, sld, "sld:FeatureTypeStyle" ), sld,
                                               "sld:Rule" );
        XMLTools.appendElement( rule, sld, "sld:MinScaleDenominator", minScale );
        XMLTools.appendElement( rule, sld, "sld:MaxScaleDenominator", maxScale );
        List<Feature> fs = layer.getFeatureCollectionWrapper().getFeatures();
        // Only the first feature decides: dimension 0 points, 1 lines, otherwise polygons. An
        // empty layer is styled as polygons.
        int dim = fs.isEmpty() ? 2 : fs.get( 0 ).getGeometry().getDimension();
        Element paint = XMLTools.appendElement( rule, sld, dim == 0 ? "sld:PointSymbolizer"
                                                                   : dim == 1 ? "sld:LineSymbolizer"
                                                                             : "sld:PolygonSymbolizer" );
        if ( dim == 0 ) {
            // For points, paint becomes the Mark, so Fill and Stroke go inside it.
            paint = XMLTools.appendElement( XMLTools.appendElement( paint, sld, "sld:Graphic" ), sld, "sld:Mark" );
            XMLTools.appendElement( paint, sld, "sld:WellKnownName", "square" );
        }
        BasicStyle bs = layer.getBasicStyle();
        // Alpha 0..255 becomes 0..1, e.g. 191 gives 0.75. Locale.US keeps the decimal point a dot.
        String opacity = String.format( Locale.US, "%.2f", bs.getAlpha() / 255.0 );
        // Lines get no fill.
        if ( dim != 1 ) {
            Element fill = XMLTools.appendElement( paint, sld, "sld:Fill" );
            // The mask drops the alpha byte and %06x pads, e.g. ARGB 0xFF3366CC gives #3366cc.
            css( fill, "fill", String.format( "#%06x", bs.getFillColor().getRGB() & 0xffffff ) );
            css( fill, "fill-opacity", opacity );
        }
        Element stroke = XMLTools.appendElement( paint, sld, "sld:Stroke" );
        css( stroke, "stroke", String.format( "#%06x", bs.getLineColor().getRGB() & 0xffffff ) );
        css( stroke, "stroke-opacity", opacity );
        css( stroke, "stroke-width", "" + bs.getLineWidth() );
        return doc;
    }

    private static void css( Element parent, String name, String value ) {
        XMLTools.appendElement( parent, URI.create( nsContext.getNamespaceURI( "sld" ) ), "sld:CssParameter", value )
                .setAttribute( "name", name );
    }

    /**
     * Copies the external graphics of the style into the folder and points the style at the copies.
     * 
     * @param style
     * @param dir
     *            the folder of the copies
     * @param prefix
     *            the path of the folder seen from the style, ending with /
     * @throws IOException
     * @throws XMLParsingException
     */
    public static void extractAndCopyGraphics( XMLFragment style, File dir, String prefix )
                            throws IOException, XMLParsingException {
        String xlink = nsContext.getNamespaceURI( "xlink" );
        for ( Element e : XMLTools.getElements( style.getRootElement(), "//sld:ExternalGraphic/sld:OnlineResource",
                                                nsContext ) ) {
            URL url;
            try {
                // An href that is not a URL is taken as a file path.
                url = new URL( e.getAttributeNS( xlink, "href" ) );
            } catch ( MalformedURLException ex ) {
                url = new File( e.getAttributeNS( xlink, "href" ) ).toURI().toURL();
            }
            // Copies are named by the last path segment, so graphics with the same file name share
            // one copy and the last one copied wins.
            String name = new File( url.getPath() ).getName();
            dir.mkdirs();
            GuiUtils.writeURL( new FileOutputStream( new File( dir, name ) ), url );
            // The href becomes relative, e.g. ../symbols/star.png.
            e.setAttributeNS( xlink, "xlink:href", prefix + name );
        }
    }
}
