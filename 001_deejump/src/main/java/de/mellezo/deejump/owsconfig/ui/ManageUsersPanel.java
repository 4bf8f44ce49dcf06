/*
 * Lists the user accounts known to a CfgServiceClient and lets one add, edit or remove them, one
 * at a time. The client returns each user as a single space-separated string. updateUsers keeps
 * that string whole in usersMap, keyed by its first token, and shows only the names; editUser
 * splits it again into name, add/remove flag and a comma-separated service list. After each
 * successful change the list is reloaded from the server through updateUsers, which must have run
 * before editUser because usersMap is null until then.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.util.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * 
 * Panel used for manage USERS
 * 
 */
public class ManageUsersPanel extends JPanel implements ActionListener {

	// generated to avoid warning
	private static final long serialVersionUID = 9149626556220675036L;

	/* Full user entries, by user name */
	private Map<String, String> usersMap;

	// list of users
	private JList users;

	// buttons
	private JButton add, edit, remove;

	// deegree CfgService interface
	private CfgServiceClient client;

	/**
	 * Creates a new <code>ManageUsersPanel</code> instance
	 * 
	 * @param client
	 */
	public ManageUsersPanel(CfgServiceClient client) {
		this.client = client;
		init();
	}

	private void init() {
		GridBagConstraints gb = GuiUtils.initPanel(this);
		gb.anchor = GridBagConstraints.NORTH;

		// init configuration panel
		users = new JList();
		// only one user at time
		users.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane panel = new JScrollPane(users);
		add(GuiUtils.addWithSize(panel, 300, 300), gb);

		// buttons
		gb.gridx++;
		JPanel p = new JPanel();
		GridBagConstraints gb2 = GuiUtils.initPanel(p);
		add = new JButton(I18N.get("General.add"));
		edit = new JButton(I18N.get("General.edit"));
		remove = new JButton(I18N.get("General.remove"));
		add.addActionListener(this);
		edit.addActionListener(this);
		remove.addActionListener(this);
		gb2.fill = GridBagConstraints.HORIZONTAL;
		p.add(GuiUtils.makeColumn(gb2, add, edit, remove), gb2);
		add(p, gb);
	}

	/**
	 * Asks for users to deegree console
	 */
	public boolean updateUsers() {
		// The current selection is remembered so it can be restored after the list data is
		// replaced.
		String sel = (String) users.getSelectedValue();
		Vector<String> userNames = new Vector<String>();
		List<String> clientUsers = client.getUsersGUI();
		// When the client returns null, nothing changes and false is returned; usersMap and the
		// list keep their old content.
		if (clientUsers != null) {
			// fill users map and user names
			usersMap = new HashMap<String, String>();
			for (String s : clientUsers) {
				// For "anna true wms1,wfs2" the key and shown name are "anna" and the full string
				// is stored.
				String[] user = s.split(" ");
				usersMap.put(user[0], s);
				userNames.add(user[0]);
			}
			users.setListData(userNames);
			users.setSelectedValue(sel, true);
			return true;
		} else
			return false;
	}

	private void addUser() {
		final List<String> avail = client.getServicesGUI();
		final List<String> selec = new LinkedList<String>();
		// selec starts empty, and the same list object is later passed to addUserGUI as the user's
		// services.
		final UserPanel up = new UserPanel(selec, avail);

		final PanelDialog dlg = new PanelDialog(null, up,
				new PanelDialog.OkCheck() {
					// Keeps the dialog from accepting OK while the user name or password is empty,
					// showing an error instead.
					public boolean isOk() {
						String user = up.user.getText();
						String pass = up.password.getText();
						boolean ok = !user.equals("") && !pass.equals("");
						if (!ok) {
							JOptionPane
									.showMessageDialog(
											null,
											I18N
													.get("ManageUsersPanel.userpasswordempty"),
											I18N.get("UserPanel.newuser"),
											JOptionPane.ERROR_MESSAGE);
						}
						return ok;
					}
				});

		dlg.setVisible(true);

		if (dlg.clickedOk) {
			String user = up.user.getText();
			String pass = up.password.getText();
			client.addUserGUI(user, pass, up.canAddRemove.isSelected(), selec);
			updateUsers();
		}
	}

	private void editUser() {
		String user = (String) users.getSelectedValue();
		if(user!=null) {
			//take list of available services
			List<String> avail = client.getServicesGUI();
			List<String> selec;

			// For "anna true wms1,wfs2", values[1] is "true" and the services are [wms1, wfs2];
			// with only two tokens the user has no services. values[1] is read below, so at least
			// two tokens are needed.
			String[] values = usersMap.get(user).split(" ");
			if (values.length > 2) {
				selec = new LinkedList<String>(Arrays.asList(values[2]
						.split(",")));
			} else
				selec = new LinkedList<String>();


			//removes selected services of available list of services 
			for (String s : selec)
				avail.remove(s);

			//create panel for editing
			UserPanel up = new UserPanel(selec, avail);
			// The name is the key of the user and cannot be changed here.
			up.user.setText(values[0]);
			up.user.setEnabled(false);
			up.canAddRemove.setSelected(values[1].equalsIgnoreCase("true"));

			//launch dialog and updates USERS
			PanelDialog dlg = new PanelDialog((JFrame) null, up);
			dlg.setVisible(true);

			if (dlg.clickedOk) {
				// An empty password field is sent as null.
				client.updateUserGUI(values[0], 
						up.password.getText().equals("") ? null : up.password
								.getText(), new Boolean(up.canAddRemove
								.isSelected()), selec);
				updateUsers();
			}
		}
	}

	private void removeUser() {
		String user = (String) users.getSelectedValue();
		// The list is reloaded only when the client reports the removal succeeded.
		if(user!=null && client.removeUserGUI(user))
			updateUsers();
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == add)
			addUser();

		if (e.getSource() == edit)
			editUser();

		if (e.getSource() == remove)
			removeUser();

	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return I18N.get("ManageUsersPanel.name");
	}

}
