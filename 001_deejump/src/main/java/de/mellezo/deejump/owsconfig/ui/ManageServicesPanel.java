/*
 * Shows the services known to a CfgServiceClient in a list, with buttons to add, edit, remove,
 * start, stop and restart them and to extract or overwrite WFS and WCS services from a WMS.
 * actionPerformed sends each button to its own private method. Most remote calls run on a new
 * thread while a ProgressDialog is shown, and the worker calls loop() on that dialog as its last
 * step. Editing downloads a service's configuration directory, records it in changedServices and
 * rewrites its XML file locally. Restart and the two overwrite actions upload those recorded
 * directories again, and updateServicesList rebuilds the list from the client's services and
 * states maps.
 */
package de.mellezo.deejump.owsconfig.ui;

import com.vividsolutions.jump.util.Blackboard;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.plugin.PluginUtils;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.ProgressDialog;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HttpException;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.XMLFragment;
import org.deegree.framework.xml.XMLParsingException;
import org.xml.sax.SAXException;

/**
 * 
 * Panel used for managing saved global services.
 * 
 */
public class ManageServicesPanel extends JPanel implements ActionListener,
		PluginUtils.ServiceSettable {

	private static final ILogger LOG = LoggerFactory
			.getLogger(ManageServicesPanel.class);

	// generated to avoid warning
	private static final long serialVersionUID = 9149626556220675036L;

	/**
	 * Blackboard key under which the list of server addresses offered when adding a service is
	 * kept between uses.
	 */
	private static final String REMOTE_SERVICE_ADDRESS_LIST = "ManageServicesPanel.remote-service-address-list";

	/* Local configuration directories of edited services, by service name */
	public Map<String, File> changedServices;

	/**
	 * Backing data of servicesList. It is rebuilt by updateServicesList and shrunk by
	 * removeService, and each change is handed to the list again through setListData.
	 */
	protected Vector<Service> services;

	/**
	 * Uses the default JList selection mode, so several entries can be selected; the overwrite
	 * actions need exactly two, while single-item actions take getSelectedValue, the first
	 * selected entry.
	 */
	protected JList servicesList;

	// buttons
	private JButton add, edit, remove, extractWFS, overwriteWFS, restart, stop,
			start;

	// deegree CfgService interface
	protected CfgServiceClient client;

	private JButton extractWCS;

	private JButton overwriteWCS;

	// jump blackboard
	protected Blackboard blackboard;

	/**
	 * Creates a new <code>ManageServicesPanel</code> instance
	 * 
	 * @param client
	 * @param blackboard
	 */
	public ManageServicesPanel(CfgServiceClient client, Blackboard blackboard) {
		this.blackboard = blackboard;
		changedServices = new TreeMap<String, File>();
		this.client = client;
		// Must exist before init(), which builds the JList on this vector.
		services = new Vector<Service>();
		init();
	}

	private void init() {
		GridBagConstraints gb = GuiUtils.initPanel(this);
		gb.anchor = GridBagConstraints.NORTH;

		// init configuration panel
		servicesList = new JList(services);
		JScrollPane panel = new JScrollPane(servicesList);
		add(GuiUtils.addWithSize(panel, 300, 300), gb);

		/* buttons */
		gb.gridx++;
		// The button column goes in the grid cell to the right of the list.
		JPanel p = new JPanel();
		GridBagConstraints gb2 = GuiUtils.initPanel(p);
		add = new JButton(I18N.get("General.add"));
		edit = new JButton(I18N.get("General.edit"));
		remove = new JButton(I18N.get("General.remove"));
		extractWFS = new JButton(I18N.get("General.extractwfs"));
		overwriteWFS = new JButton(I18N.get("General.overwritewfs"));
		extractWCS = new JButton(I18N.get("General.extractwcs"));
		overwriteWCS = new JButton(I18N.get("General.overwritewcs"));
		start = new JButton(I18N.get("General.start"));
		stop = new JButton(I18N.get("General.stop"));
		restart = new JButton(I18N.get("General.restart"));
		// All buttons share this panel as their listener; actionPerformed tells them apart by
		// comparing the event source with each field.
		add.addActionListener(this);
		edit.addActionListener(this);
		remove.addActionListener(this);
		extractWFS.addActionListener(this);
		overwriteWFS.addActionListener(this);
		extractWCS.addActionListener(this);
		overwriteWCS.addActionListener(this);
		start.addActionListener(this);
		restart.addActionListener(this);
		stop.addActionListener(this);
		gb2.fill = GridBagConstraints.HORIZONTAL;
		p.add(GuiUtils.makeColumn(gb2, add, edit, remove, extractWFS,
				overwriteWFS, extractWCS, overwriteWCS, start, stop, restart),
				gb2);
		add(p, gb);
	}

	/**
	 * Clears the list first and refills it only when getMyServicesGUI returns true, so a failed
	 * query leaves the list empty. Each entry pairs a name with its type from client.services and
	 * its state from client.states.
	 */
	void updateServicesList() {
		services.clear();
		if (client.getMyServicesGUI()) {
			for (String name : client.services.keySet()) {
				services
						.add(new Service(name, client.services.get(name), 
										 client.states.get(name)));
			}
		}
		// Selecting the first entry gives the single-item actions a target without a click.
		servicesList.setListData(services);
		if (!services.isEmpty())
			servicesList.setSelectedIndex(0);
	}

	/**
	 * The progress dialog is owned by the dialog or frame that holds this panel.
	 */
	private ProgressDialog newProgressDialog() {
		Container c = getTopLevelAncestor();
		return c instanceof JDialog ? new ProgressDialog((JDialog) c) : new ProgressDialog((JFrame) c);
	}

	/**
	 * Only a WMS entry can be a source. The proposed WFS name is "TestWFS" plus the service name,
	 * e.g. "TestWFSroads" for "roads"; cancelling the input dialog returns null and stops here.
	 */
	private void extractWFS() {
		Service s = (Service) servicesList.getSelectedValue();
		if(s==null)
			return;
		String type = s.type;
		final String name = s.name;

		if (!type.equalsIgnoreCase("wms")) {
			JOptionPane.showMessageDialog(null, I18N
					.get("ManageServicesPanel.notwms"), I18N
					.get("General.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		final String wfsname = JOptionPane.showInputDialog(I18N
				.get("ManageServicesPanel.wfsname"), "TestWFS" + name);
		if(wfsname==null)
			return;

		// The worker calls pg.loop() as its last step, whether the client call succeeded or not.
		final ProgressDialog pg = newProgressDialog();
		// The client call runs off the event thread, and the list is reloaded only when the call
		// reports success.
		new Thread() {
			public void run() {
				if (client.extractWFSGUI(name, wfsname))
					updateServicesList();
				pg.loop();
			}
		}.start();
		// Shown after the worker has started, so the worker can end the dialog through loop().
		pg.setVisible(true);
	}

	/**
	 * Same flow as extractWFS, with "TestWCS" as the proposed name prefix and extractWCSGUI as the
	 * call.
	 */
	private void extractWCS() {
		Service s = (Service) servicesList.getSelectedValue();
		if (s == null)
			return;
		String type = s.type;
		final String name = s.name;
		if (!type.equalsIgnoreCase("wms")) {
			JOptionPane.showMessageDialog(null, I18N
					.get("ManageServicesPanel.notwms"), I18N
					.get("General.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		final String wcsname = JOptionPane.showInputDialog(I18N
				.get("ManageServicesPanel.wcsname"), "TestWCS" + name);

		if(wcsname==null)
			return;

		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				if (client.extractWCSGUI(name, wcsname))
					updateServicesList();
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	private void addService() {

		// Previously used addresses, stored under REMOTE_SERVICE_ADDRESS_LIST.
		Vector<String> urls = GuiUtils.getList(blackboard, REMOTE_SERVICE_ADDRESS_LIST);

		try {
		// put the base address of the current server at the top of the list
		String cfgService = client.server.substring(0, client.server.length()
				- new URL(client.server).getPath().length());
				if (!urls.contains(cfgService))
			urls.add(0, cfgService);
		else {
			urls.remove(cfgService);
			urls.add(0, cfgService);
		}
		} catch(MalformedURLException e) {
			// the server address is left out of the list
		}
		
		final NewServicePanel nsp = new NewServicePanel(urls);

		Container c = getTopLevelAncestor();
		final PanelDialog dlg;
		if (c instanceof JDialog)
			dlg = new PanelDialog((JDialog) c, nsp);
		else
			dlg = new PanelDialog((JFrame) c, nsp);
		dlg.setVisible(true);

		// Nothing is sent unless OK was clicked. The worker stores the address list back on the
		// blackboard, including the moved server entry, then creates the service from the name,
		// type and address chosen in the panel.
		if (dlg.clickedOk) {
			final ProgressDialog pg = newProgressDialog();
			new Thread() {
				public void run() {
					GuiUtils.putList(blackboard, REMOTE_SERVICE_ADDRESS_LIST, urls);
					String name = nsp.name.getText();
					String type = (String) nsp.type.getSelectedItem();
					if (client
							.createServiceGUI(name, type, (String) nsp.address
									.getSelectedItem()))
						updateServicesList();
					pg.loop();
				}
			}.start();
			pg.setVisible(true);
		}

	}

	/**
	 * Downloads the service's configuration directory and records it in changedServices before the
	 * dialog opens, so even a cancelled edit counts as changed. On OK, conf, the same object
	 * handed to the panel, is pretty-printed over wms_configuration.xml. Edits stay local until
	 * restartService or an overwrite action uploads the directory.
	 */
	private void editWMS(String name) {
		LayerTreePanel panel = new LayerTreePanel(false, blackboard);
		
		try {
			// get current configuration
			File dir = client.getConfiguration(name);
			// remember the service as changed
			changedServices.put(name, dir);

			// get wms_configuration.xml
			File confFile = new File(dir, "wms_configuration.xml");
			XMLFragment conf = new XMLFragment(confFile);
			panel.setConfiguration(conf);
			panel.confLocation = confFile;

			// launch dialog
			PanelDialog dlg = new PanelDialog((JFrame) null, panel);
			dlg.setVisible(true);

			// update wms_configuration.xml if Ok was clicked
			if (dlg.clickedOk) {
				try (FileWriter out = new FileWriter(confFile)) {
					conf.prettyPrint(out);
				}

				// delete unused SLD / LegendGraphics files
				File parent = panel.confLocation.getAbsoluteFile()
						.getParentFile();
				// Entries of filesToDelete are resolved relative to the directory of the
				// configuration file.
				for (File file : panel.filesToDelete) {
					file = new File(parent, file.toString());
					file.delete();
				}
			}
		} catch (XMLParsingException e) {
			// Each failure is reported through GuiUtils.unknownError with this panel; the file is
			// not written in that case.
			GuiUtils.unknownError(LOG, e, this);
		} catch (HttpException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (IOException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (SAXException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (TransformerException e) {
			GuiUtils.unknownError(LOG, e, this);
		}
	}

	private void editWFS(String name) {

		// Namespaces offered to the feature type editor are read from the blackboard key
		// "OWSConfigPlugin.namespacesList".
		Vector<String> namespaces = GuiUtils.getList(blackboard, "OWSConfigPlugin.namespacesList");

		FeatureTypesPanel panel = new FeatureTypesPanel(namespaces, true);

		try {
			// get current configuration
			File dir = client.getConfiguration(name);
			// remember the service as changed
			changedServices.put(name, dir);

			// get wfs_configuration.xml
			File confFile = new File(dir, "wfs_configuration.xml");
			XMLFragment conf = new XMLFragment(confFile);
			// Unlike the WCS editor, this panel receives the absolute path as a string.
			panel.setContent(conf, confFile.getAbsolutePath());
			// launch dialog
			PanelDialog dlg = new PanelDialog((JFrame) null, panel);
			dlg.setVisible(true);

			// update wfs_configuration.xml if Ok was clicked
			if (dlg.clickedOk)
				try (FileWriter out = new FileWriter(confFile)) {
					conf.prettyPrint(out);
				}
		} catch (HttpException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (IOException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (XMLParsingException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (SAXException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (TransformerException e) {
			GuiUtils.unknownError(LOG, e, this);
		}
	}

	/**
	 * Same download, record and write-back sequence as editWMS, for wcs_configuration.xml and
	 * without file deletion.
	 */
	private void editWCS(String name) {
		CoveragePanel panel = new CoveragePanel(true, blackboard);
		try {
			// get current configuration
			File dir = client.getConfiguration(name);
			// remember the service as changed
			changedServices.put(name, dir);

			// get wcs_configuration.xml
			File confFile = new File(dir, "wcs_configuration.xml");
			XMLFragment conf = new XMLFragment(confFile);
			panel.setContent(conf, confFile);

			// launch dialog
			PanelDialog dlg = new PanelDialog((JFrame) null, panel);
			dlg.setVisible(true);

			// update wcs_configuration.xml if Ok was clicked
			if (dlg.clickedOk)
				try (FileWriter out = new FileWriter(confFile)) {
					conf.prettyPrint(out);
				}
		} catch (HttpException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (IOException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (SAXException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (TransformerException e) {
			GuiUtils.unknownError(LOG, e, this);
		} catch (XMLParsingException e) {
			GuiUtils.unknownError(LOG, e, this);
		}
	}

	private void editService() {
		Service s = (Service) servicesList.getSelectedValue();
		if(s==null)
			return;

		// Chooses the editor by type, ignoring case; a type other than wms, wfs or wcs does
		// nothing.
		if(s.type.equalsIgnoreCase("wms"))
			editWMS(s.name);

		if(s.type.equalsIgnoreCase("wfs"))
			editWFS(s.name);

		if(s.type.equalsIgnoreCase("wcs"))
			editWCS(s.name);
	}

	/**
	 * Runs on the event thread without a progress dialog. Only services that removeGUI confirms
	 * are dropped, both from the list and from changedServices, so no stale upload remains.
	 * Service does not override equals, so services.remove(s) matches by identity, which works
	 * because the selected values come from this same vector.
	 */
	private void removeService() {

		Object[] selections = servicesList.getSelectedValues();

		if (selections != null) {

			for (Object o : selections) {
				Service s = (Service) o;
				String name = s.name;
				if (client.removeGUI(name)) {
					services.remove(s);
					changedServices.remove(name);
				}
			}
			
			servicesList.setListData(services);
			if (!services.isEmpty())
				servicesList.setSelectedIndex(0);
		}
	}

	private void overwriteWFS() {

		final Object[] selections = servicesList.getSelectedValues();

		// Exactly two entries must be selected; whether they are one WMS and one WFS is checked in
		// the worker.
		if (selections == null || selections.length != 2) {
			JOptionPane.showMessageDialog(this, I18N
					.get("ManageServicesPanel.selectwmsandwfs"), I18N
					.get("General.information"),JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				String wms = null;
				String wfs = null;
				// If both entries have the same type, one variable stays null and the worker shows
				// the selection hint instead.
				for(Object o: selections) {
					Service s = (Service) o;
					if (s.type.equalsIgnoreCase("wms"))
						wms = s.name;
					if (s.type.equalsIgnoreCase("wfs"))
						wfs = s.name;
				}

				if (wms != null && wfs != null) {
					// Pending local edits are uploaded first through PluginUtils.putAll, and the
					// overwrite runs only if that upload succeeds.
					if (PluginUtils.putAll(changedServices,client)
							&& client.overwriteLocalWFSGUI(wms, wfs)) {
						// The message is owned by the progress dialog, which is the window shown
						// at this point.
						JOptionPane.showMessageDialog(pg, I18N
								.get("General.operationok"), I18N
								.get("General.information"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(pg, I18N
							.get("ManageServicesPanel.selectwmsandwfs"), I18N
							.get("General.information"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	/**
	 * Same flow as overwriteWFS, pairing a WMS with a WCS and calling overwriteLocalWCSGUI.
	 */
	private void overwriteWCS() {

		final Object[] selections = servicesList.getSelectedValues();

		if (selections == null || selections.length != 2) {
			JOptionPane.showMessageDialog(this, I18N
					.get("ManageServicesPanel.selectwmsandwcs"), I18N
					.get("General.information"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				String wms = null;
				String wcs = null;

				for(Object o: selections) {
					Service s = (Service) o;
					if (s.type.equalsIgnoreCase("wms"))
						wms = s.name;
					if (s.type.equalsIgnoreCase("wcs"))
						wcs = s.name;
				}

				if (wms != null && wcs != null) {
					if (PluginUtils.putAll(changedServices,client)
							&& client.overwriteLocalWCSGUI(wms, wcs)) {
						JOptionPane.showMessageDialog(pg, I18N
								.get("General.operationok"), I18N
								.get("General.information"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(pg, I18N.get("ManageServicesPanel.selectwmsandwcs"),
									I18N.get("General.information"),
									JOptionPane.INFORMATION_MESSAGE);
				}
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	/**
	 * Starts the selected service off the event thread and reloads the list on success so the new
	 * state appears.
	 */
	private void startService() {
		final Service sel = (Service) servicesList.getSelectedValue();
		if(sel==null)
			return;
		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				if(client.startServiceGUI(sel.name))
					updateServicesList();
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	/**
	 * Mirror of startService using stopServiceGUI.
	 */
	private void stopService() {
		final Service sel = (Service) servicesList.getSelectedValue();
		if(sel==null)
			return;
		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				if(client.stopServiceGUI(sel.name))
					updateServicesList();
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	private void restartService() {
		final Service sel = (Service) servicesList.getSelectedValue();
		if(sel==null)
			return;
		final ProgressDialog pg = newProgressDialog();
		new Thread() {
			public void run() {
				// upload a changed configuration before restarting
				File f = changedServices.get(sel.name);
				// A service without a local edit is restarted directly. One with an edit is
				// uploaded first, and the restart runs only if the upload succeeded.
				if ((f==null ||(f!=null && 
						client.putConfigurationGUI(sel.name, f))) && 
						client.restartServiceGUI(sel.name)) {
					// Dropped after a successful restart so the same directory is not uploaded
					// again.
					changedServices.remove(sel.name);
					updateServicesList();
				}
				pg.loop();
			}
		}.start();
		pg.setVisible(true);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Independent checks; only the one matching the source button fires.
		if (e.getSource() == add)
			addService();
		if (e.getSource() == edit)
			editService();
		if (e.getSource() == remove)
			removeService();
		if (e.getSource() == extractWFS)
			extractWFS();
		if (e.getSource() == overwriteWFS)
			overwriteWFS();
		if (e.getSource() == extractWCS)
			extractWCS();
		if (e.getSource() == overwriteWCS)
			overwriteWCS();
		if (e.getSource() == start)
			startService();
		if (e.getSource() == stop)
			stopService();
		if (e.getSource() == restart)
			restartService();

	}

	/**
	 * @see de.mellezo.deejump.owsconfig.plugin.PluginUtils.ServiceSettable#setServices(Vector)
	 */
	public void setServices(Vector<String> services) {
		// The argument is ignored; the list is always rebuilt from the client.
		updateServicesList();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return I18N.get("ManageServicesPanel.name");
	}

	/**
	 * One list entry. toString gives, for example, "wms - roads (started)"; when client.states has
	 * no entry for the name, the state shows as "(null)".
	 */
	private static class Service {
		String name;

		String type;

		String state;

		Service (String name, String type, String state) {
			this.name = name;
			this.type = type;
			this.state = state;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return type + " - " + name+" ("+state+")";
		}
	}
}
