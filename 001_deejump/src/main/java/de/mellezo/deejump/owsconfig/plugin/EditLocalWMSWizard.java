/*
 * Builds a two-step wizard for editing a local WMS configuration. The first step picks and parses
 * a configuration file into the layer tree panel. The second writes the edited configuration back
 * and removes files the panel marked for deletion. Both actions share confPanel and treePanel:
 * step one sets treePanel.confLocation, which step two uses both as the output file and as the
 * directory against which names in filesToDelete are resolved. The known file list lives on the
 * persistent blackboard and is saved after a successful load.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChooseLocalConfigurationPanel;
import de.mellezo.deejump.owsconfig.ui.LayerTreePanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionListener;
import java.io.File;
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
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;

public class EditLocalWMSWizard {

	protected static final ILogger LOG = LoggerFactory.getLogger(EditLocalWMSWizard.class); 

	protected static Wizard getWizard(PlugInContext context) {
		Blackboard blackboard = PersistentBlackboardPlugIn.get(context.getWorkbenchContext());
		LinkedList<JPanel> panels = new LinkedList<JPanel>();
		LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();
						
		// panel 1
		final List<String> fs = GuiUtils.getList(blackboard, "OWSConfigPlugin.fileListWMS");
		final ChooseLocalConfigurationPanel confPanel = new ChooseLocalConfigurationPanel(new Vector<String>(fs), new ChooseLocalConfigurationPanel.WMSHandler());
		// treePanel is created before step one's action because that action loads the chosen
		// configuration into it.
		final LayerTreePanel treePanel = new LayerTreePanel(false, blackboard);
		panels.add(confPanel);
		actions.add(new Wizard.Action() {

			public boolean backward() {
				return false;
			}

			public boolean forward() {
				final XMLFragment doc = confPanel.getConfiguration();
				try {
					// setConfiguration runs before confLocation is set, so when parsing fails,
					// confLocation keeps its previous value.
					treePanel.setConfiguration(doc);
					treePanel.confLocation = new File((String) confPanel.locations.getSelectedItem());
				}
				catch (XMLParsingException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.badconfig"), I18N.get("OWSConfigPlugin.badconfigtitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// The file list is stored only after parsing succeeded.
				GuiUtils.putList(blackboard, "OWSConfigPlugin.fileListWMS", confPanel.getServices());
				return true;
			}

            public boolean canForward() {
                // Forward needs at least one listed service and a service the panel reports as
                // loaded.
                return confPanel.getServices().size() > 0 && confPanel.serviceLoaded;
            }

            public void addListener(ActionListener listener) {
                confPanel.locations.addActionListener( listener );
                // The listener hears both combo box selections and the panel's own events.
                confPanel.setActionListener( listener );
            }
		});

		// panel 2
		panels.add(treePanel);
		actions.add(new Wizard.Action() {
			
			public boolean forward() {
				try {
					// Overwrites the file at confLocation; try-with-resources closes the stream
					// even when prettyPrint throws.
					try (FileOutputStream out = new FileOutputStream(treePanel.confLocation)) {
						treePanel.conf.prettyPrint(out);
					}
					// Deletion names resolve beside the configuration, e.g. "layer.sld" with
					// /srv/wms/wms.xml gives /srv/wms/layer.sld; they run only after the write
					// succeeded.
					File parent = treePanel.confLocation.getAbsoluteFile().getParentFile();
					for (File file: treePanel.filesToDelete) {
						new File(parent, file.toString()).delete();
					}					
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage()), 
												I18N.get("OWSConfigPlugin.writingfiletitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				} catch (TransformerException e) {
					// Transform failures go to the generic error handler with this class's logger.
					GuiUtils.unknownError(LOG, e, null);
					return false;
				}
				
				// The restart notice is shown only once the write and the deletions are done.
				JOptionPane.showMessageDialog(null, I18N.get("General.restartservice"), I18N.get("General.information"), JOptionPane.INFORMATION_MESSAGE);
				
				return true;
			}

			public boolean canForward() {
				return true;
			}

			public boolean backward() {
				return true;
			}

            public void addListener( ActionListener listener ) {
            }
		});
		
		
		return new Wizard(context.getWorkbenchFrame(), panels, actions);
	}
}
