package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.ui.ManageServicesPanel;
import de.mellezo.deejump.owsconfig.ui.ManageUsersPanel;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The class the workbench loads: it installs one menu item for each wizard of the plug-in.
 */
public class OWSConfigPlugin {

    /**
     * the names of the data stores a feature type can be made from, in the order of the choice's positions
     */
    public static final List<String> DATASTORES = Arrays.asList( I18N.get( "OWSConfigPlugin.postgis" ),
                                                                 I18N.get( "OWSConfigPlugin.oracle" ),
                                                                 I18N.get( "OWSConfigPlugin.shape" ) );

    /**
     * Installs the menu items.
     * 
     * @param context
     */
    public void initialize( final PlugInContext context ) {
        // Each entry is both the suffix of its menu label key and the selector in getWizard. An
        // entry with no branch there opens the manage wizard.
        String[] items = { "editlocalwms", "editlocalwfs", "localwfs", "editlocalwcs", "remotewms", "style2remotewms",
                          "addwfslayer", "createnewcoverage", "manageserver" };
        for ( final String item : items ) {
            // A fresh wizard is built on each click. Null means nothing is shown.
            ActionListener listener = new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    Wizard wizard = getWizard( item, context );
                    if ( wizard != null ) {
                        wizard.setVisible( true );
                    }
                }
            };
            context.getFeatureInstaller().addMainMenuItem( new String[] { I18N.get( "OWSConfigPlugin.menu" ) },
                                                           I18N.get( "OWSConfigPlugin." + item ), listener );
        }
    }

    /**
     * @param item
     *            the menu item (its key without "OWSConfigPlugin.")
     * @param context
     * @return the menu item's wizard for the context, or null if it can't be used now
     */
    private static Wizard getWizard( String item, PlugInContext context ) {
        if ( item.equals( "editlocalwms" ) ) {
            return EditLocalWMSWizard.getWizard( context );
        }
        if ( item.equals( "editlocalwfs" ) ) {
            return EditLocalWFSWizard.getWizard( context );
        }
        if ( item.equals( "localwfs" ) ) {
            return LocalWFSWizard.getWizard( context );
        }
        if ( item.equals( "editlocalwcs" ) ) {
            return EditLocalWCSWizard.getWizard( context );
        }
        if ( item.equals( "remotewms" ) ) {
            return RemoteWMSWizard.getWizard( context );
        }
        if ( item.equals( "style2remotewms" ) ) {
            return Style2RemoteWMSWizard.getWizard( context );
        }
        if ( item.equals( "addwfslayer" ) ) {
            return AddWFSLayerWizard.getWizard( context );
        }
        if ( item.equals( "createnewcoverage" ) ) {
            return CreateNewCoverageWizard.getWizard( context );
        }
        // Every other item, manageserver included, ends here.
        return getManageWizard( context );
    }

    /**
     * @param context
     * @return the wizard that manages the configuration server: login, the user's services, the users (for the
     *         admin only); Finish uploads the changed configurations
     */
    private static Wizard getManageWizard( PlugInContext context ) {
        // The server list is read from the persistent blackboard, so servers used in earlier
        // sessions are offered.
        Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        final RemoteLoginPanel loginPanel = new RemoteLoginPanel( GuiUtils.getList( blackboard,
                                                                                    "OWSConfigPlugin.remoteserverlist" ) );
        final CfgServiceClient client = new CfgServiceClient();
        final ManageServicesPanel servicesPanel = new ManageServicesPanel( client, blackboard );
        final ManageUsersPanel usersPanel = new ManageUsersPanel( client );
        // Type null hands the services panel every service of the user, of any type.
        final Wizard.Action login = PluginUtils.getLoginPanelAction( null, blackboard, loginPanel, client,
                                                                     servicesPanel );
        // next uploads nothing (no services panel); finish uploads the services panel's changed
        // configurations. So the upload happens on the last Next/Finish only.
        final Wizard.Action next = new ManageAction( null, client ), finish = new ManageAction( servicesPanel, client );
        // Replaces the login's action: after logging in, it rebuilds the panels that follow,
        // depending on who logged in.
        Wizard.Action manage = new ManageAction( null, client ) {
            @Override
            public boolean forward() {
                if ( !login.forward() ) {
                    return false;
                }
                // the users panel follows for the admin (admin is the servlet's default admin name)
                boolean admin = loginPanel.username.getText().trim().equals( "admin" );
                // Assumes the login panel is shown inside a Wizard window.
                Wizard wizard = (Wizard) SwingUtilities.getWindowAncestor( loginPanel );
                // Both panels are removed first, so going back and logging in again neither
                // duplicates them nor keeps the users panel for a non-admin.
                wizard.removePanel( servicesPanel );
                wizard.removePanel( usersPanel );
                // Admin: services, then users, and Finish uploads from there. Everyone else:
                // Finish on the services panel.
                wizard.addPanel( servicesPanel, admin ? next : finish );
                if ( admin ) {
                    usersPanel.updateUsers();
                    wizard.addPanel( usersPanel, finish );
                }
                return true;
            }
        };
        // The starting sequence is only login and services; manage's forward sets up the rest.
        return new Wizard( context.getWorkbenchFrame(), Arrays.asList( loginPanel, servicesPanel ),
                           Arrays.asList( manage, finish ) );
    }

    /**
     * Goes on; with a services panel it uploads the panel's changed configurations first.
     */
    private static class ManageAction implements Wizard.Action {
        private final ManageServicesPanel services;

        private final CfgServiceClient client;

        ManageAction( ManageServicesPanel services, CfgServiceClient client ) {
            this.services = services;
            this.client = client;
        }

        public boolean forward() {
            // putAll drops each uploaded entry, so a retry after a failure uploads only what is
            // left. A failure keeps the wizard on the panel.
            return services == null || PluginUtils.putAll( services.changedServices, client );
        }

        public boolean backward() {
            return true;
        }

        public boolean canForward() {
            return true;
        }

        /**
         * canForward is constant, so there is nothing to notify.
         */
        public void addListener( ActionListener listener ) {
            // always complete
        }
    }
}
