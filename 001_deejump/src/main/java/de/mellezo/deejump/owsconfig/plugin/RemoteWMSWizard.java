/*
 * Builds the Swing wizard that publishes the selected shapefile layer as a new layer of a remote
 * WMS configuration. The steps run in order: log in, pick a remote service, place the layer in the
 * layer tree, set its properties and attributes, review a summary, then upload. The shared
 * CfgServiceClient, panels and selected layer are captured as final locals by anonymous Action
 * classes, so each step reads state that earlier steps filled in. The final step exports the
 * feature type, uploads the shapefile data and the edited configuration, then adds the published
 * WMS layer to the workbench.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.io.datasource.DataSource;
import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.model.LayerManager;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.data.FeatureType;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.ui.LayerPropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.LayerTreePanel;
import de.mellezo.deejump.owsconfig.ui.PropertiesPanel;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.SelectRemotePanel;
import de.mellezo.deejump.owsconfig.ui.SummaryPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.ServiceUtils;
import de.mellezo.deejump.util.Wizard;
import de.mellezo.deejump.util.Wizard.Action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.util.StringTools;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.xml.sax.SAXException;

/**
 * 
 * Contains the GUI for the shp2remoteWMS use-case<br>
 * <img src="../doc-files/shp2remoteWMS.png"/>
 * <p>
 *
 */
public class RemoteWMSWizard {
    protected static final ILogger LOG = LoggerFactory.getLogger( RemoteWMSWizard.class );

    /**
     * @param context
     * @return the whole wizard
     */
    public static Wizard getWizard( PlugInContext context ) {
        Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        LinkedList<JPanel> panels = new LinkedList<JPanel>();
        LinkedList<Action> actions = new LinkedList<Action>();

        // Remote server URLs are kept in the persistent blackboard under this key, so they survive
        // sessions. An empty list gets a single localhost entry so that the login panel always has
        // an entry.
        Vector<String> servers = GuiUtils.getList( blackboard, "OWSConfigPlugin.remoteserverlist" );
        if ( servers.isEmpty() ) {
            servers.add( "http://localhost:8080/cfg" );
        }

        final RemoteLoginPanel loginPanel = new RemoteLoginPanel( servers );
        final CfgServiceClient client = new CfgServiceClient();
        final SelectRemotePanel selectRemote = new SelectRemotePanel();

        // Each panel is added directly before its action, so the panels and actions lists stay in
        // the same order when passed to the Wizard.
        panels.add( loginPanel );
        // The login action gets the same client and service-selection panel that later steps use.
        actions.add( PluginUtils.getLoginPanelAction( "WMS", blackboard, loginPanel, client, selectRemote ) );

        // Requires at least one selected layer; with none, indexing the empty array throws. Only
        // the first selected layer is published.
        final Layer layer = context.getWorkbenchContext().getLayerNamePanel().getSelectedLayers()[0];
        if ( !PluginUtils.validateLayer( layer, context.getWorkbenchFrame() ) ) {
            // Only an explicit No aborts. Yes or closing the dialog continues with the layer as it
            // is.
            int res = JOptionPane.showConfirmDialog( context.getWorkbenchFrame(), I18N.get( "General.invalidgeometries" ),
                                                     I18N.get( "General.error" ), JOptionPane.YES_NO_OPTION );
            if ( res == JOptionPane.NO_OPTION ) {
                // Returning null means no wizard is built, so callers must check for null before
                // showing it.
                return null;
            }
        }
        final LayerTreePanel treePanel = new LayerTreePanel( true, blackboard );
        final PropertiesPanel propPanel = PluginUtils.getPropPanel( layer );
        final LayerPropertiesPanel layerPropPanel = PluginUtils.getLayerPropPanel( context );

        // adding remote service selection
        panels.add( selectRemote );
        // Action for the service-selection step. Forwarding is possible only while a list entry is
        // selected.
        actions.add( new Action() {
            @Override
            public void addListener( final ActionListener listener ) {
                // Each selection change is passed on to the wizard's listener as an ActionEvent
                // with command "none".
                selectRemote.servicesList.addListSelectionListener( new ListSelectionListener() {

                    @Override
                    public void valueChanged( ListSelectionEvent e ) {
                        listener.actionPerformed( new ActionEvent( this, 0, "none" ) );
                    }

                } );
            }

            @Override
            public boolean backward() {
                return true;
            }

            @Override
            public boolean canForward() {
                return selectRemote.servicesList.getSelectedValue() != null;
            }

            @Override
            public boolean forward() {
                String s = selectRemote.servicesList.getSelectedValue();
                // The service name is the list entry without its last four characters; for
                // example, a 12-character entry yields its first 8. The code assumes each entry is
                // at least four characters long.
                String name = s.substring( 0, s.length() - 4 );
                // A null directory means the download failed. The wizard then stays on this step.
                File dir = client.getConfigurationGUI( name );
                if ( dir == null ) {
                    return false;
                }
                try {
                    // The tree panel edits the downloaded wms_configuration.xml. Its location is
                    // stored because the final step resolves deletions and the upload directory
                    // from it.
                    File location = new File( dir, "wms_configuration.xml" );
                    XMLFragment doc = new XMLFragment( location );
                    treePanel.setConfiguration( doc );
                    treePanel.confLocation = location;
                    // The feature type file keeps its name but moves into the featuretypes folder
                    // of the downloaded directory. It is marked for deletion when the JVM exits.
                    propPanel.type.file = new File( dir, "featuretypes/" + propPanel.type.file.getName() );
                    propPanel.type.file.deleteOnExit();
                    return true;
                } catch ( IOException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                } catch ( SAXException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                } catch ( XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                }
                return false;
            }
        } );

        // adding create tree structure
        panels.add( treePanel );
        actions.add( PluginUtils.getLayerTreePanelAction( treePanel, layerPropPanel ) );

        // adding layer properties
        panels.add( layerPropPanel );
        actions.add( PluginUtils.getLayerPropPanelAction( blackboard, layerPropPanel ) );

        // adding summary panel
        List<JLabel> keys = new LinkedList<JLabel>();
        keys.add( new JLabel( I18N.get( "SummaryPanel.remoteconfig" ) ) );
        keys.add( new JLabel( I18N.get( "General.name" ) ) );
        keys.add( new JLabel( I18N.get( "General.title" ) ) );
        keys.add( new JLabel( I18N.get( "LayerPropertiesPanel.abstract" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.supportedcrs" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.scale" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.usedattributes" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.datasource" ) ) );
        // These initial texts are shown only until the properties step's forward() replaces them
        // through setTexts.
        List<String> values = new LinkedList<String>();
        values.add( "Kupang" );
        values.add( "myLayer" );
        values.add( "My new Layer" );
        values.add( "Abstract" );
        values.add( "EPSG:31466, EPSG:4326" );
        values.add( "1 - 1000000" );
        values.add( "app:geom, app:id" );
        values.add( "Shapefile" );
        final SummaryPanel summary = new SummaryPanel( keys, values );
        panels.add( propPanel );
        // Action for the attribute properties step. Moving forward fills the summary from the
        // current panel contents.
        actions.add( new Action() {

            @Override
            public void addListener( ActionListener listener ) {
                // nothing to do
            }

            @Override
            public boolean backward() {
                return true;
            }

            @Override
            public boolean canForward() {
                return true;
            }

            @Override
            public boolean forward() {
                List<String> values = new LinkedList<String>();

                // The values must follow the same order as the key labels above: service, name,
                // title, abstract, CRS, scale, attributes, data source.
                values.add( selectRemote.servicesList.getSelectedValue() );
                values.add( layerPropPanel.name.getText() );
                values.add( layerPropPanel.title.getText() );
                values.add( layerPropPanel.abstract_.getText() );
                // Selected CRS codes are joined with commas into one summary line.
                values.add( StringTools.listToString( layerPropPanel.selectedCRSList, ',' ) );
                // For example, minimum "1" and maximum "1000000" give "1 - 1000000".
                values.add( layerPropPanel.minscale.getText() + " - " + layerPropPanel.maxscale.getText() );
                values.add( PluginUtils.getAttributesString( propPanel ) );

                DataSource ds = layer.getDataSourceQuery().getDataSource();
                // Requires the layer's data source to carry a "File" property. Only that file's
                // name, without directories, appears in the summary.
                String fileName = new File( ds.getProperties().get( "File" ).toString() ).getName();
                values.add( I18N.get( "OWSConfigPlugin.shape", fileName ) );

                summary.setTexts( values );
                return true;
            }
        } );

        // adding summary panel
        panels.add( summary );
        // Action for the summary step. Its forward() performs the whole publishing process.
        actions.add( new Action() {

            @Override
            public void addListener( ActionListener listener ) {
                // nothing to do
            }

            @Override
            public boolean backward() {
                return true;
            }

            @Override
            public boolean canForward() {
                return true;
            }

            @Override
            public boolean forward() {
                // Files queued for deletion in the tree panel are stored relative to the
                // configuration's directory, so they are resolved against it here.
                File parent = treePanel.confLocation.getAbsoluteFile().getParentFile();
                for ( File file : treePanel.filesToDelete ) {
                    new File( parent, file.toString() ).delete();
                }
                FeatureType type = propPanel.type;
                // The schema file is renamed after the chosen layer name in the same folder. For
                // example, name "roads" gives featuretypes/roads.xsd.
                type.file = new File( type.file.getParentFile(), layerPropPanel.name.getText() + ".xsd" );
                type.name = layerPropPanel.name.getText();
                type.srs = layerPropPanel.dataCRS.getSelectedItem().toString();
                DataSource ds = layer.getDataSourceQuery().getDataSource();
                String shapeFile = ds.getProperties().get( "File" ).toString();
                // Asks the service for its database environment, which sets the client's PostGIS
                // or Oracle connection fields. On failure the wizard stays on this step.
                if ( !client.describeEnvironmentGUI() ) {
                    return false;
                }
                // A non-null PostGIS URL selects PostGIS. Otherwise the Oracle connection settings
                // are used.
                boolean postgis = client.postgisurl != null;
                // export transformed type and upload shapefile
                if ( postgis ) {
                    PluginUtils.exportFeatureTypeForFutureDB( postgis ? 0 : 1, type, shapeFile, client.postgisurl,
                                                              client.postgisuser, client.postgispass, type.name );
                } else {
                    PluginUtils.exportFeatureTypeForFutureDB( postgis ? 0 : 1, type, shapeFile, client.oracleurl,
                                                              client.oracleuser, client.oraclepass, type.name );
                }
                // Database selector 0 stands for PostGIS and 1 for Oracle. The type's srid, name
                // and schema file go with the upload, and a failed upload keeps the wizard on this
                // step.
                if ( !client.uploadShapefileGUI( postgis ? 0 : 1, shapeFile, type.srid, type.name, type.file ) ) {
                    return false;
                }
                // insert the layer into the configuration and upload it
                try {
                    // The layer is added to the tree configuration before the directory is
                    // uploaded, so the upload includes it.
                    PluginUtils.insertLayer( treePanel, layerPropPanel, propPanel.type, layer, true );
                    String s = selectRemote.servicesList.getSelectedValue();
                    String name = s.substring( 0, s.length() - 4 );
                    if ( !client.putConfigurationGUI( name, treePanel.confLocation.getAbsoluteFile().getParentFile() ) ) {
                        return false;
                    }
                    // The address returned for the service is used to load the new WMS layer into
                    // the workbench.
                    String address = client.describeServiceGUI( name );
                    LayerManager mgr = context.getLayerManager();
                    // The WMS layer is placed in the same category as the source layer and uses
                    // the chosen name, title and data CRS.
                    ServiceUtils.addWMSLayer( context, address, layerPropPanel.name.getText(),
                                              layerPropPanel.title.getText(), type.srs, mgr.getCategory( layer ).getName() );
                    // The local source layer is hidden so that only the published WMS layer is
                    // visible.
                    layer.setVisible( false );
                } catch ( XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                } catch ( IOException e ) {
                    JOptionPane.showMessageDialog( null,
                                                   I18N.get( "OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage() ),
                                                   I18N.get( "OWSConfigPlugin.writingfiletitle" ),
                                                   JOptionPane.ERROR_MESSAGE );
                }
                return true;
            }
        } );
        return new Wizard( context.getWorkbenchFrame(), panels, actions );
    }
}
