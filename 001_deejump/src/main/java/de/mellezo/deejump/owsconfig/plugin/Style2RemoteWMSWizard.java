/*
 * Builds the Swing wizard that copies the selected layer's current style into a remote WMS
 * configuration. The user logs in and picks a remote service. Moving forward from that selection
 * downloads the configuration, asks for a style file name, writes the extracted style and its
 * graphics into the downloaded directory, and uploads that directory again. The anonymous Action
 * shares the client, selection panel and layer through captured final locals.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.model.Layer;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.SelectRemotePanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;
import de.mellezo.deejump.util.Wizard.Action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.transform.TransformerException;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.xml.sax.SAXException;

/**
 * 
 * Contains the GUI for the style2remoteWMS use-case. <br>
 * <img src="../doc-files/style2remoteWMS.png"/>
 * <p>
 * 
 */
public class Style2RemoteWMSWizard {

    protected static final ILogger LOG = LoggerFactory.getLogger( Style2RemoteWMSWizard.class );

    /**
     * 
     * @param context
     * @return the whole wizard
     */
    public static Wizard getWizard( PlugInContext context ) {
        Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        LinkedList<JPanel> panels = new LinkedList<JPanel>();
        LinkedList<Action> actions = new LinkedList<Action>();

        // Uses the same blackboard server-list key and localhost fallback as the other remote
        // wizards.
        Vector<String> servers = GuiUtils.getList( blackboard, "OWSConfigPlugin.remoteserverlist" );
        if ( servers.isEmpty() ) {
            servers.add( "http://localhost:8080/cfg" );
        }

        final RemoteLoginPanel loginPanel = new RemoteLoginPanel( servers );
        final CfgServiceClient client = new CfgServiceClient();
        final SelectRemotePanel selectRemote = new SelectRemotePanel();

        panels.add( loginPanel );
        actions.add( PluginUtils.getLoginPanelAction( "WMS", blackboard, loginPanel, client, selectRemote ) );

        // Requires at least one selected layer; only the first one's style is exported.
        final Layer layer = context.getWorkbenchContext().getLayerNamePanel().getSelectedLayers()[0];
        // adding remote service selection
        panels.add( selectRemote );
        actions.add( new Action() {
            @Override
            public void addListener( final ActionListener listener ) {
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
                // The service name drops the last four characters of the selected entry. For
                // example, a 10-character entry gives its first 6.
                String name = s.substring( 0, s.length() - 4 );
                File dir = client.getConfigurationGUI( name );
                if ( dir == null ) {
                    return false;
                }
                try {
                    // get style filename
                    String layerName = layer.getName();
                    // A "wfs:" prefix is removed from the suggested name; for example, "wfs:roads"
                    // becomes "roads".
                    if ( layerName.startsWith( "wfs:" ) ) {
                        layerName = layerName.substring( 4 );
                    }
                    // The user may edit the suggested name. Cancel returns null and keeps the
                    // wizard on this step.
                    layerName = JOptionPane.showInputDialog( I18N.get( "Style2RemoteWMSWizard.stylefilename" ),
                                                             layerName );
                    if ( layerName == null ) {
                        return false;
                    }
                    // extract current style
                    XMLFragment style = PluginUtils.extractStyle( layerName, "1", "1000000000", layer );
                    File styleFile = new File( dir, "styles/" + layerName + ".xml" );
                    // Answering anything but Yes, including closing the dialog, leaves the
                    // existing file untouched and stays on this step.
                    if ( styleFile.exists() ) {
                        int res = JOptionPane.showConfirmDialog( null,
                                                                 I18N.get( "General.overwritefile", styleFile.getName() ),
                                                                 I18N.get( "General.fileexists" ),
                                                                 JOptionPane.YES_NO_OPTION );
                        if ( res != JOptionPane.YES_OPTION ) {
                            return false;
                        }
                    }
                    // copy style and place remotely
                    PluginUtils.extractAndCopyGraphics( style, new File( dir, "symbols" ), "../symbols/" );
                    // The styles folder may not exist in the downloaded directory, and FileWriter
                    // cannot create missing folders.
                    styleFile.getParentFile().mkdirs();
                    // The writer is closed before the upload, so the style file is complete when
                    // the directory is sent.
                    try ( FileWriter out = new FileWriter( styleFile ) ) {
                        style.prettyPrint( out );
                    }
                    // The whole downloaded directory is uploaded. The wizard advances only if the
                    // upload succeeds.
                    if ( client.putConfigurationGUI( name, dir ) ) {
                        return true;
                    }
                    return false;
                } catch ( TransformerException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    // After an error has been reported the wizard stays on this step.
                    return false;
                } catch ( SAXException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( IOException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                } catch ( XMLParsingException e ) {
                    GuiUtils.unknownError( LOG, e, null );
                    return false;
                }
            }
        } );

        return new Wizard( context.getWorkbenchFrame(), panels, actions );
    }

}
