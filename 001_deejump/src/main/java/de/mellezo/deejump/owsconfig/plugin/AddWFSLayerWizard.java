/*
 * Builds a Swing wizard that publishes the WFS layer selected in the workbench as a layer of a
 * remote WMS configuration, then adds that WMS layer to the local view. Panels and their
 * Wizard.Action objects go into two parallel lists in the same order, so the n-th action drives
 * the n-th panel. All steps share one CfgServiceClient, the tree panel holding the downloaded WMS
 * configuration, and the layer properties panel. The service-selection step downloads and loads
 * the configuration and fills the summary; the summary step edits the configuration and uploads
 * it. Returns null, without building a wizard, when the first selected layer is not a WFSLayer.
 */
package de.mellezo.deejump.owsconfig.plugin;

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
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.SelectRemotePanel;
import de.mellezo.deejump.owsconfig.ui.SummaryPanel;
import de.mellezo.deejump.plugin.wfs.WFSLayer;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.ServiceUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.deegree.datatypes.QualifiedName;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.util.StringTools;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.xml.sax.SAXException;

/**
 * is the controller used in the workflow for adding a wfs as a wms. Sets correct actions on the wizard panels.
 */
public class AddWFSLayerWizard {

    protected final static ILogger LOG = LoggerFactory.getLogger( AddWFSLayerWizard.class );

    /**
     * @param context
     * @return in case of success a wizard for adding a wfs as a wms, null otherwise.
     */
    public static Wizard getWizard( final PlugInContext context ) {
        // The persistent blackboard keeps lists such as the known remote servers across workbench
        // sessions.
        final Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );

        // Übersicht über bisherige Wizardpanels und Actions
        final LinkedList<JPanel> panels = new LinkedList<JPanel>();
        // Kept parallel to panels: each action is added right after its panel, so both lists must
        // grow together or panels and actions get out of step.
        final LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();

        // PANEL: zu welchem Server gehen wir
        final Vector<String> servers = GuiUtils.getList( blackboard, "OWSConfigPlugin.remoteserverlist" );
        // With no stored servers, one default address is offered so the login panel never starts
        // with an empty list.
        if ( servers.isEmpty() ) {
            servers.add( "http://localhost:8080/cfg" );
        }
        final RemoteLoginPanel loginPanel = new RemoteLoginPanel( servers );
        final CfgServiceClient client = new CfgServiceClient();
        final SelectRemotePanel selectRemote = new SelectRemotePanel();

        panels.add( loginPanel );
        // The login action gets the same client and service selection panel that the later steps
        // read from.
        actions.add( PluginUtils.getLoginPanelAction( "WMS", blackboard, loginPanel, client, selectRemote ) );

        // PANEL: zeige Baum der Server-Konfiguration
        // get selected wfs layer to be published
        final Layer layer = context.getWorkbenchContext().getLayerNamePanel().getSelectedLayers()[0];
        if ( !( layer instanceof WFSLayer ) ) {
            JOptionPane.showMessageDialog( null, I18N.get( "AddWFSLayerWizard.nowfslayer" ), I18N.get( "General.error" ),
                                           JOptionPane.ERROR_MESSAGE );
            return null;
        }
        final LayerTreePanel treePanel = new LayerTreePanel( true, blackboard );
        final LayerPropertiesPanel layerPropPanel = PluginUtils.getLayerPropPanel( context );

        final List<JLabel> keys = new LinkedList<JLabel>();
        keys.add( new JLabel( I18N.get( "SummaryPanel.remoteconfig" ) ) );
        keys.add( new JLabel( I18N.get( "General.name" ) ) );
        keys.add( new JLabel( I18N.get( "General.title" ) ) );
        keys.add( new JLabel( I18N.get( "LayerPropertiesPanel.abstract" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.supportedcrs" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.scale" ) ) );
        keys.add( new JLabel( I18N.get( "SummaryPanel.datasource" ) ) );

        // Start values for the summary, in the same order as the keys above; the service-selection
        // step's forward replaces them all before the summary panel is reached.
        final List<String> values = new LinkedList<String>();
        values.add( "Kupang" );
        values.add( "myLayer" );
        values.add( "My new Layer" );
        values.add( "Abstract" );
        values.add( "EPSG:31466, EPSG:4326" );
        values.add( "1 - 1000000" );
        values.add( "app:myFeatureType" );

        final SummaryPanel summary = new SummaryPanel( keys, values );

        panels.add( selectRemote );
        actions.add( new Wizard.Action() {
            @Override
            public void addListener( final ActionListener listener ) {
                // Turns every selection change in the services list into an action event for the
                // wizard's listener, so canForward is asked again after each click.
                selectRemote.servicesList.addListSelectionListener( new ListSelectionListener() {
                    @Override
                    public void valueChanged( final ListSelectionEvent e ) {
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
                // Forward is possible only once a service is selected; forward below relies on
                // this and does not check for null.
                return selectRemote.servicesList.getSelectedValue() != null;
            }

            @Override
            public boolean forward() {
                final String s = selectRemote.servicesList.getSelectedValue();
                // Drops the last four characters of the list entry to get the name the client
                // expects; an entry of length 9 yields its first 5 characters, so entries must
                // have at least four.
                final String name = s.substring( 0, s.length() - 4 );
                // A null directory means the configuration could not be fetched, so the wizard
                // stays on this step.
                final File dir = client.getConfigurationGUI( name );
                if ( dir == null ) {
                    return false;
                }
                try {
                    final File location = new File( dir, "wms_configuration.xml" );
                    final XMLFragment doc = new XMLFragment( location );
                    treePanel.setConfiguration( doc );
                    // The location is kept on the tree panel because the summary step uses its
                    // parent folder to delete files and to upload the configuration.
                    treePanel.confLocation = location;
                } catch ( final IOException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( final SAXException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( final XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                }
                // Rebuilt in the order of the summary keys: CRS codes joined with commas, scale as
                // "min - max" (for example "1 - 1000000"), and the WFS feature type's prefixed
                // name as data source.
                final List<String> values = new LinkedList<String>();
                values.add( selectRemote.servicesList.getSelectedValue() );
                values.add( layerPropPanel.name.getText() );
                values.add( layerPropPanel.title.getText() );
                values.add( layerPropPanel.abstract_.getText() );
                values.add( StringTools.listToString( layerPropPanel.selectedCRSList, ',' ) );
                values.add( layerPropPanel.minscale.getText() + " - " + layerPropPanel.maxscale.getText() );
                values.add( ( (WFSLayer) layer ).getQualifiedName().getPrefixedName() );
                summary.setTexts( values );
                return true;
            }
        } );
        panels.add( treePanel );
        // Tree and properties steps come from PluginUtils, shared with the other wizards, so only
        // the summary step is specific to this workflow.
        actions.add( PluginUtils.getLayerTreePanelAction( treePanel, layerPropPanel ) );

        // PANEL: wie soll der Layer konfiguriert sein?
        panels.add( layerPropPanel );
        actions.add( PluginUtils.getLayerPropPanelAction( blackboard, layerPropPanel ) );

        // PANEL: Zusammenfassung der Schritte: das Ergebnis ist hier
        panels.add( summary );
        actions.add( new Wizard.Action() {

            @Override
            public void addListener( final ActionListener listener ) {
                // do nothing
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
                // update the server configuration folder
                final File parent = treePanel.confLocation.getAbsoluteFile().getParentFile();
                for ( final File file : treePanel.filesToDelete ) {
                    new File( parent, file.toString() ).delete();
                }

                final FeatureType type = PluginUtils.getFeatureType( layer );
                // Renames the schema file to the layer name in the same folder, e.g. name "roads"
                // gives "roads.xsd"; type.name is overwritten again before insertLayer.
                type.file = new File( type.file.getParentFile(), layerPropPanel.name.getText() + ".xsd" );
                type.name = layerPropPanel.name.getText();
                type.srs = layerPropPanel.dataCRS.getSelectedItem().toString();

                final WFSLayer wfslayer = (WFSLayer) layer;
                // The client reports an empty string when no configured WFS matches the layer's
                // server URL.
                final String wfsname = client.findServiceGUI( wfslayer.getServerURL() );

                if ( wfsname.equals( "" ) ) {
                    JOptionPane.showMessageDialog( null, I18N.get( "AddWFSLayerWizard.wfsnotfound" ),
                                                   I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
                    return false;
                }

                final File dir = client.getConfigurationGUI( wfsname );
                if ( dir == null ) {
                    return false;
                }

                // Reads the feature type definitions from the WFS configuration's "featuretypes"
                // folder, keyed by prefixed name.
                final Map<String, File> featuretypes = GuiUtils.scanFeatureTypes( new File( dir, "featuretypes" ) );

                final QualifiedName featuretype = wfslayer.getQualifiedName();
                boolean found = false;
                File ftFile = null;
                for ( final String f : featuretypes.keySet() ) {
                    // Matches on local name only, whatever the prefix: the key "app:roads" matches
                    // local name "roads"; the first match in the map's iteration order wins.
                    if ( f.endsWith( ":" + featuretype.getLocalName() ) ) {
                        found = true;
                        ftFile = featuretypes.get( f );
                        break;
                    }
                }

                if ( !found ) {
                    JOptionPane.showMessageDialog( null, I18N.get( "AddWFSLayerWizard.ftnotfound" ),
                                                   I18N.get( "General.error" ), JOptionPane.ERROR_MESSAGE );
                    return false;
                }

                try {
                    // The feature type is inserted under the WFS local name, while the WMS layer
                    // itself keeps the name typed in the properties panel.
                    type.name = featuretype.getLocalName();
                    PluginUtils.insertLayer( treePanel, layerPropPanel, type, wfslayer, true, ftFile );
                    final String s = selectRemote.servicesList.getSelectedValue();
                    final String name = s.substring( 0, s.length() - 4 );
                    // Uploads the whole local configuration folder; if the upload fails the wizard
                    // stays on the summary step and the local view is left unchanged.
                    if ( !client.putConfigurationGUI( name, treePanel.confLocation.getAbsoluteFile().getParentFile() ) ) {
                        return false;
                    }

                    // update the local view
                    final String address = client.describeServiceGUI( name );
                    final LayerManager mgr = context.getLayerManager();
                    // The new WMS layer goes into the same category as the WFS layer, using the
                    // data CRS chosen in the properties panel.
                    ServiceUtils.addWMSLayer( context, address, layerPropPanel.name.getText(),
                                              layerPropPanel.title.getText(), type.srs, mgr.getCategory( layer ).getName() );
                    // The WFS layer is hidden, not removed, so both layers remain in the layer
                    // manager.
                    layer.setVisible( false );
                } catch ( final XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( final IOException e ) {
                    // I/O errors from inserting or uploading are shown as a file-writing failure
                    // with the exception's message.
                    JOptionPane.showMessageDialog( null,
                                                   I18N.get( "OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage() ),
                                                   I18N.get( "OWSConfigPlugin.writingfiletitle" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    return false;
                }

                return true;
            }
        } );

        // The wizard walks the four panels in list order: service selection, configuration tree,
        // layer properties, summary.
        return new Wizard( context.getWorkbenchFrame(), panels, actions );
    }

}
