/*
 * Builds a two-step wizard that picks a local WFS configuration, edits its feature types and
 * writes the configuration back. Step one stores the service list on the persistent blackboard,
 * then hands the parsed configuration and the first listed service path to the feature types
 * panel. Step two reads the configuration from the same confPanel again and pretty-prints it to
 * that first path. Both actions share confPanel and ftPanel, so step two depends on step one
 * having succeeded with a non-empty service list.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChooseLocalConfigurationPanel;
import de.mellezo.deejump.owsconfig.ui.FeatureTypesPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.transform.TransformerException;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLParsingException;

public class EditLocalWFSWizard {
	
	protected static final ILogger LOG = LoggerFactory.getLogger(EditLocalWFSWizard.class); 
	
	protected static Wizard getWizard(PlugInContext context ) {
        Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        LinkedList<JPanel> panels = new LinkedList<JPanel>();
        LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();
                        
        // panel 1
        final List<String> fs = GuiUtils.getList( blackboard, "OWSConfigPlugin.fileListWFS" );
        // Known namespaces come from the blackboard and seed the feature types panel.
        final Vector<String> namespaces = GuiUtils.getList(blackboard, "OWSConfigPlugin.namespacesList");
        final ChooseLocalConfigurationPanel confPanel = new ChooseLocalConfigurationPanel(new Vector<String>(fs), new ChooseLocalConfigurationPanel.WFSHandler());
        final FeatureTypesPanel ftPanel = new FeatureTypesPanel(namespaces, true);
        panels.add( confPanel );
        actions.add( new Wizard.Action() {
            public boolean backward() {
                return true;
            }
            public boolean forward() {
                // The list is stored before any check, so it is saved even when it is empty or the
                // configuration later fails to parse.
                GuiUtils.putList( blackboard, "OWSConfigPlugin.fileListWFS", confPanel.getServices() );
                
                // With no services there is nothing to edit, so the step refuses to advance;
                // canForward already requires a non-empty list.
                if(confPanel.getServices().size()==0)
                    return false;
                
                try {
                    // Only the first service path is used as the configuration's location; a parse
                    // error returns false without showing a message.
                    ftPanel.setContent(confPanel.getConfiguration(), confPanel.getServices().get(0));
                } catch (XMLParsingException e) {
                    return false;
                }
                
                return true;
            }
            
            public boolean canForward() {             
                return confPanel.getServices().size() > 0 && confPanel.serviceLoaded;
            }

            public void addListener(ActionListener listener) {
                confPanel.locations.addActionListener( listener );
                confPanel.setActionListener( listener );
            }
        } );
        
        // panel 2
        panels.add(ftPanel);
        actions.add( new Wizard.Action() {
			
			// Nothing on the editing panel needs to notify the wizard, so no listener is
			// registered.
			public void addListener(ActionListener listener) {			
			}
	
	        public boolean backward() {
	            return true;
	        }
	
	        public boolean forward() {
	        	// The configuration holds the edited service metadata, so it is written back first.
	        	try ( FileOutputStream out = new FileOutputStream( confPanel.getServices().get( 0 ) ) ) {
	        		confPanel.getConfiguration().prettyPrint( out );
	        	} catch ( IOException | TransformerException e ) {
	        		JOptionPane.showMessageDialog( null, I18N.get( "OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage() ),
	        		                               I18N.get( "OWSConfigPlugin.writingfiletitle" ), JOptionPane.ERROR_MESSAGE );
	        		return false;
	        	}
	        	// The restart notice appears only after the write succeeded.
	        	JOptionPane.showMessageDialog(null, I18N.get("General.restartservice"), I18N.get("General.information"), JOptionPane.INFORMATION_MESSAGE);
	        	return true;
	        }
	
	        public boolean canForward() {
	            return true;
	        } 
	        
        } );
    
		return new Wizard( context.getWorkbenchFrame(), panels, actions );
		
	}
}
