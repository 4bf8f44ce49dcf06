/*
 * Builds a two-step wizard for editing a local WCS configuration. The first step picks and parses
 * a configuration file into the coverage panel. The second writes the edited configuration back
 * and removes the files the panel lists for deletion. Both actions close over the same confPanel
 * and coveragePanel, so step two relies on step one having set coveragePanel.confLocation and its
 * content. The list of known configuration files is read from the workbench's persistent
 * blackboard and stored back there under the same key.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.ui.ChooseLocalConfigurationPanel;
import de.mellezo.deejump.owsconfig.ui.CoveragePanel;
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

public class EditLocalWCSWizard {
	
	protected static final ILogger LOG = LoggerFactory.getLogger(EditLocalWCSWizard.class); 

	/**
	 * Panels and actions are added in pairs, so each action sits at the same list index as the
	 * panel it handles.
	 */
	protected static Wizard getWizard(PlugInContext context) {
		Blackboard blackboard = PersistentBlackboardPlugIn.get(context.getWorkbenchContext());
		LinkedList<JPanel> panels = new LinkedList<JPanel>();
		LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();
						
		// panel 1
		final List<String> fs = GuiUtils.getList(blackboard, "OWSConfigPlugin.fileListWCS");
		final ChooseLocalConfigurationPanel confPanel = new ChooseLocalConfigurationPanel(new Vector<String>(fs), new ChooseLocalConfigurationPanel.WCSHandler());
		// coveragePanel is created before step one's action because that action fills it in when
		// moving forward.
		final CoveragePanel coveragePanel = new CoveragePanel(true, blackboard);
		panels.add(confPanel);
		actions.add(new Wizard.Action() {

			public boolean backward() {
				return false;
			}

			public boolean forward() {
				final XMLFragment doc = confPanel.getConfiguration();
				try {
					// The selected combo item is taken as the file path and set before setContent,
					// which receives the same path; if parsing then fails, confLocation still
					// keeps the new value.
					coveragePanel.confLocation = new File((String) confPanel.locations.getSelectedItem());
					coveragePanel.setContent(doc, coveragePanel.confLocation);
				}
				catch (XMLParsingException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.badconfig"), I18N.get("OWSConfigPlugin.badconfigtitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// The service list is saved only after the configuration parsed, so a bad file
				// leaves the stored list as it was.
				GuiUtils.putList(blackboard, "OWSConfigPlugin.fileListWCS", confPanel.getServices());
				return true;
			}

            public boolean canForward() {
                // Forward needs at least one listed service and a service the panel reports as
                // loaded.
                return confPanel.getServices().size() > 0 && confPanel.serviceLoaded;
            }

            public void addListener(ActionListener listener) {
                // The listener is attached both to the location combo box and to the panel itself,
                // so it hears selection changes as well as the panel's own events.
                confPanel.locations.addActionListener( listener );
                confPanel.setActionListener( listener );
            }
		});

		// panel 2
		panels.add(coveragePanel);
		actions.add(new Wizard.Action() {
			
			public boolean forward() {
				try {
					// The configuration is overwritten in place at confLocation;
					// try-with-resources closes the stream even when prettyPrint throws.
					try (FileOutputStream out = new FileOutputStream(coveragePanel.confLocation)) {
						coveragePanel.conf.prettyPrint(out);
					}
					// Names in filesToDelete resolve against the configuration's directory, e.g.
					// "cov.tif" with /data/wcs.xml gives /data/cov.tif; no deletion happens if
					// writing failed.
					File parent = coveragePanel.confLocation.getAbsoluteFile().getParentFile();
					for (File file: coveragePanel.filesToDelete) {
						new File(parent, file.toString()).delete();
					}					
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, I18N.get("OWSConfigPlugin.writingfilemsg", e.getLocalizedMessage()), 
												I18N.get("OWSConfigPlugin.writingfiletitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				} catch (TransformerException e) {
					// Transform failures go to the generic error handler with this class's logger,
					// not to the file-write dialog.
					GuiUtils.unknownError(LOG, e, null);
					return false;
				}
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
