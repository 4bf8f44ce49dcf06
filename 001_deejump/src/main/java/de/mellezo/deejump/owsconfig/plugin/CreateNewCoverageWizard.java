/*
 * Builds a wizard that collects raster tree builder parameters and then runs the job on a remote
 * server, runs it locally with or without a progress dialog, or prints the command lines for copy
 * and paste. Parameters and database URL lists are restored from the persistent blackboard when
 * the wizard is built, and written back when the parameter step moves forward. The wizard starts
 * with the parameter panel, then the choice panel, then a stacked panel that holds either the
 * server login or the copy-paste text area. A radio-button listener removes the stacked panel for
 * the two local choices and adds it again for the others. The choice step's forward selects the
 * stacked panel's page, or starts the local process; the login step's forward does the server run.
 */
package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;
import com.vividsolutions.jump.workbench.ui.plugin.PersistentBlackboardPlugIn;

import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.owsconfig.tools.CfgServiceClient;
import de.mellezo.deejump.owsconfig.tools.RTBInvoker;
import de.mellezo.deejump.owsconfig.ui.ChoicePanel;
import de.mellezo.deejump.owsconfig.ui.CopyPastePanel;
import de.mellezo.deejump.owsconfig.ui.LogPanel;
import de.mellezo.deejump.owsconfig.ui.PanelDialog;
import de.mellezo.deejump.owsconfig.ui.RTBPanel;
import de.mellezo.deejump.owsconfig.ui.RemoteLoginPanel;
import de.mellezo.deejump.owsconfig.ui.StackedPanel;
import de.mellezo.deejump.util.GuiUtils;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;
import org.deegree.framework.xml.NamespaceContext;
import org.deegree.ogcbase.CommonNamespaces;

/**
 * is the driver for creating a new coverage either on the deegree cfg server or locally.
 */
public class CreateNewCoverageWizard {

    /**
     * Shared logger for error reports and for logging each command line started.
     */
    protected final static ILogger LOG = LoggerFactory.getLogger( CreateNewCoverageWizard.class );
    protected final static NamespaceContext nsContext = CommonNamespaces.getNamespaceContext();

    /**
     * @param context
     * @return the wizard for going the road of creating a new coverage.
     */
    public static Wizard getWizard( final PlugInContext context ) {

        // Values read and written here persist across sessions, so the last parameters are offered
        // again next time.
        final Blackboard blackboard = PersistentBlackboardPlugIn.get( context.getWorkbenchContext() );
        // Übersicht über Panel in Wizard und gehörigen Actions für weiter/zurück Navigation
        final LinkedList<JPanel> panels = new LinkedList<JPanel>();
        final LinkedList<Wizard.Action> actions = new LinkedList<Wizard.Action>();

        // The order of these entries gives the selection indices used below: 0 server, 1 local
        // with progress, 2 local without progress, 3 copy and paste.
        List<String> lst = new LinkedList<String>();
        lst.add( I18N.get( "CreateNewCoverageWizard.onserver" ) );
        lst.add( I18N.get( "CreateNewCoverageWizard.localprocesswait" ) );
        lst.add( I18N.get( "CreateNewCoverageWizard.localprocess" ) );
        lst.add( I18N.get( "CreateNewCoverageWizard.copypaste" ) );

        // lets the user choose where and how the coverage is created
        final ChoicePanel choice = new ChoicePanel( lst, I18N.get( "CreateNewCoverageWizard.choosewhere" ) );

        // give the user a window to enter all parameters
        final RTBPanel rtbpanel = new RTBPanel();
        // PostGIS and Oracle URLs are merged into one list for the database panel; the parameter
        // step's forward splits them again.
        final Vector<String> us = new Vector<String>();
        us.addAll( GuiUtils.getList( blackboard, "OWSConfigPlugin.postgisList" ) );
        us.addAll( GuiUtils.getList( blackboard, "OWSConfigPlugin.oracleList" ) );
        rtbpanel.dbpanel.setUrls( us );

        // let the user choose his server to ask for processing
        final RemoteLoginPanel loginPanel = new RemoteLoginPanel( GuiUtils.getList( blackboard,
                                                                                    "OWSConfigPlugin.remoteserverlist" ) );

        // in case the ChoicePanel says copy & paste
        final CopyPastePanel copyPaste = new CopyPastePanel();

        // contains either the
        // server login or the copy paste area
        final List<JPanel> ps = new LinkedList<JPanel>();
        // Index 0 is the login panel and index 1 the copy-paste panel; stacked.setVisible uses
        // these indices.
        ps.add( loginPanel );
        ps.add( copyPaste );

        final StackedPanel stacked = new StackedPanel( ps );

        // restore the previously used parameters from the blackboard
        RTBParams params = new RTBParams();
        // Each stored value is applied only if present, so the RTBParams defaults stay for keys
        // never written.
        String s = (String) blackboard.get( "deegree.rtb.selected-outdir" );
        if ( s != null ) {
            params.outDir = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-basename" );
        if ( s != null ) {
            params.baseName = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-rootdir" );
        if ( s != null ) {
            params.rootDir = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-outputformat" );
        if ( s != null ) {
            params.outputFormat = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-srs" );
        if ( s != null ) {
            params.srs = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-worldfiletype" );
        if ( s != null ) {
            params.worldFileType = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-interpolation" );
        if ( s != null ) {
            params.interpolation = s;
        }
        s = (String) blackboard.get( "deegree.rtb.selected-subdirs" );
        if ( s != null ) {
            // Stored as text; only the exact string "true" turns subdirectories on, anything else
            // turns them off.
            params.subDirs = s.equals( "true" );
        }
        s = (String) blackboard.get( "deegree.rtb.selected-maxtilesize" );
        if ( s != null ) {
            // Numbers are written back as decimal text by the parameter step, so parsing here
            // reads the same text back.
            params.maxTileSize = Integer.parseInt( s );
        }
        s = (String) blackboard.get( "deegree.rtb.selected-nooflevel" );
        if ( s != null ) {
            params.noOfLevel = Integer.parseInt( s );
        }
        s = (String) blackboard.get( "deegree.rtb.selected-bitdepth" );
        if ( s != null ) {
            params.bitDepth = Integer.parseInt( s );
        }
        s = (String) blackboard.get( "deegree.rtb.selected-quality" );
        if ( s != null ) {
            params.quality = Double.parseDouble( s );
        }
        s = (String) blackboard.get( "deegree.rtb.selected-dbpanel" );
        if ( s != null ) {
            boolean b = s.equals( "true" );
            // Restores the database option as one flag: the checkbox and the enabled state of the
            // panel are set together.
            rtbpanel.dbcheckbox.setSelected( b );
            rtbpanel.dbpanel.setEnabled( b );
        }

        final List<String> list = GuiUtils.getList( blackboard, "deegree.rtb.srs-list" );
        // Replaces the offered SRS codes only when a non-empty list was stored; updateUI refreshes
        // the combo box after the list is changed.
        if ( list != null && !list.isEmpty() ) {
            rtbpanel.srsList.clear();
            rtbpanel.srsList.addAll( list );
            rtbpanel.srs.updateUI();
        }

        rtbpanel.setParams( params );

        panels.add( rtbpanel );
        actions.add( new Wizard.Action() {

            @Override
            public void addListener( final ActionListener listener ) {
                // do nothing
            }

            @Override
            public boolean backward() {
                // The parameter panel is the first step, and its action is the only one that
                // answers false here.
                return false;
            }

            @Override
            public boolean canForward() {
                return true;
            }

            @Override
            public boolean forward() {

                // copy results to bb
                final RTBParams params = rtbpanel.getParams();
                if ( params == null ) {
                    return false;
                }

                GuiUtils.putList( blackboard, "deegree.rtb.srs-list", rtbpanel.srsList );

                blackboard.put( "deegree.rtb.selected-outdir", params.outDir );
                blackboard.put( "deegree.rtb.selected-basename", params.baseName );
                blackboard.put( "deegree.rtb.selected-rootdir", params.rootDir );
                blackboard.put( "deegree.rtb.selected-outputformat", params.outputFormat );
                blackboard.put( "deegree.rtb.selected-srs", params.srs );
                blackboard.put( "deegree.rtb.selected-worldfiletype", params.worldFileType );
                blackboard.put( "deegree.rtb.selected-interpolation", params.interpolation );
                blackboard.put( "deegree.rtb.selected-subdirs", "" + params.subDirs );
                blackboard.put( "deegree.rtb.selected-maxtilesize", "" + params.maxTileSize );
                blackboard.put( "deegree.rtb.selected-nooflevel", "" + params.noOfLevel );
                blackboard.put( "deegree.rtb.selected-bitdepth", "" + params.bitDepth );
                blackboard.put( "deegree.rtb.selected-quality", "" + params.quality );
                // Stores the enabled state of the database panel, which the restore code above
                // reads back into both checkbox and panel.
                blackboard.put( "deegree.rtb.selected-dbpanel", "" + rtbpanel.dbpanel.isEnabled() );

                final List<String> postgis = new LinkedList<String>();
                final List<String> oracle = new LinkedList<String>();

                for ( final String server : rtbpanel.dbpanel.urls ) {
                    // Split by substring: any URL containing "oracle" goes to the Oracle list,
                    // every other URL to the PostGIS list.
                    if ( server.indexOf( "oracle" ) == -1 ) {
                        postgis.add( server );
                    } else {
                        oracle.add( server );
                    }
                }

                GuiUtils.putList( blackboard, "OWSConfigPlugin.postgisList", postgis );
                GuiUtils.putList( blackboard, "OWSConfigPlugin.oracleList", oracle );

                return true;
            }
        } );

        // Created with only the parameter step; the choice and stacked panels are added below
        // through addPanel.
        final Wizard wizard = new Wizard( context.getWorkbenchFrame(), panels, actions );

        /**
         * Logs in to the selected server and runs the raster tree builder there.
         */
        final Wizard.Action loginAction = new Wizard.Action() {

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
                // copy & paste needs no server call
                if ( choice.getSelection() == 3 ) {
                    return true;
                }

                final CfgServiceClient client = new CfgServiceClient();
                // Always logs in to the first entry of the login panel's server list.
                if ( !client.loginGUI( loginPanel.serverList.get( 0 ), loginPanel.username.getText(),
                                       new String( loginPanel.password.getPassword() ) ) ) {
                    return false;
                }

                // Parameters are read again from the panel, so the values run are those shown now,
                // not a saved copy.
                if ( !client.runRTBGUI( rtbpanel.getParams() ) ) {
                    return false;
                }

                return true;
            }
        };

        /*
         * catch when user changes from one radio button to the other. The login or copy & paste panel is only
         * appended when the process is not run locally.
         */
        final ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                // Removed first for every choice, so switching between the radio buttons never
                // adds the stacked panel twice.
                wizard.removePanel( stacked );
                if ( choice.getSelection() == 1 || choice.getSelection() == 2 ) {
                    // fine, run it locally, no further panel needed
                } else {
                    wizard.addPanel( stacked, loginAction );
                }
            }
        };

        // The same listener is attached to every radio button, so each switch rebuilds the panel
        // sequence.
        for ( final JRadioButton b : choice.buttons ) {
            b.addActionListener( listener );
        }

        /**
         * WEICHE 1: wie wird der Prozess vollzogen? Auf dem Server, lokal (mit oder ohne Fortschrittsanzeige) oder
         * als Ausgabe der Parameter fuer Copy&Paste.
         */
        wizard.addPanel( choice, new Wizard.Action() {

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
                // Selections 0 and 3 only prepare the next panel; selections 1 and 2 start the
                // process at once and need no further panel.
                switch ( choice.getSelection() ) {
                /**
                 * on server processing: display login
                 */
                case 0:
                    // Shows page 0 of the stacked panel, the server login, for the following step.
                    stacked.setVisible( 0 );
                    return true;
                /**
                 * on client processing: create and show progress window in non-modal
                 */
                case 1:
                    try {
                        final RTBParams params = rtbpanel.getParams();
                        // getCommand turns the parameters into an argument list, and the outer
                        // call joins that list into one line for the log.
                        LOG.logInfo( "Starting process:\n" + RTBInvoker.getCommand( RTBInvoker.getCommand( params ) ) );
                        final Process p = RTBInvoker.start( params );

                        // if single process: show progress
                        final LogPanel logPanel = new LogPanel( p );
                        // The log panel is bound to the tile process now and switched to the
                        // indexer process later, if there is one.
                        final PanelDialog dlg = new PanelDialog( wizard, logPanel );

                        // With database parameters, a background thread waits until the tile
                        // process ends, then starts the indexer, so the index is built only over
                        // finished output.
                        if ( params.dbparams != null ) {
                            // if database is selected, wait for process to end before indexing
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        p.waitFor();
                                        try {
                                            LOG.logInfo( "Starting process:\n"
                                                         + RTBInvoker.getCommand( RTBInvoker.getIndexCommand( params.dbparams ) ) );
                                            final Process p2 = RTBInvoker.startIndexer( params.dbparams );
                                            // Redirects the progress panel to the indexer's output
                                            // once it has started.
                                            logPanel.setProcess( p2 );
                                        } catch ( final IOException e ) {
                                            GuiUtils.unknownError( LOG, e, wizard );
                                        }
                                    } catch ( final InterruptedException e ) {
                                        LOG.logWarning( I18N.get( "CreateNewCoverageWizard.couldnotwait" ) );
                                    }
                                }
                            }.start();
                        }

                        // The wizard step succeeds once the dialog is shown; the processes keep
                        // running on their own.
                        dlg.setVisible( true );
                        return true;
                    } catch ( final IOException e ) {
                        GuiUtils.unknownError( LOG, e, wizard );
                        return false;
                    }
                    /**
                     * on client processing without progress window: output is redirected
                     */
                case 2: {
                    try {
                        final RTBParams params = rtbpanel.getParams();
                        // Redirect is set on the parameters before starting, so this run has no
                        // log panel to show output.
                        params.redirect = true;
                        LOG.logInfo( "Starting process:\n" + RTBInvoker.getCommand( RTBInvoker.getCommand( params ) ) );
                        final Process p = RTBInvoker.start( params );

                        if ( params.dbparams != null ) {
                            // if database is selected, wait for process to end before indexing
                            params.dbparams.redirect = true;
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        p.waitFor();
                                        try {
                                            LOG.logInfo( "Starting process:\n"
                                                         + RTBInvoker.getCommand( RTBInvoker.getIndexCommand( params.dbparams ) ) );
                                            RTBInvoker.startIndexer( params.dbparams );
                                        } catch ( final IOException e ) {
                                            GuiUtils.unknownError( LOG, e, wizard );
                                        }
                                    } catch ( final InterruptedException e ) {
                                        LOG.logWarning( I18N.get( "CreateNewCoverageWizard.couldnotwait" ) );
                                    }
                                }
                            }.start();
                        }

                        return true;
                    } catch ( final IOException e ) {
                        GuiUtils.unknownError( LOG, e, wizard );
                        return false;
                    }
                }
                /**
                 * on copy paste: write the command lines into the text area
                 */
                case 3: {
                    final RTBParams params = rtbpanel.getParams();
                    final List<String> cmds = RTBInvoker.getCommand( params );
                    // Quotes the interpolation value so it stays one argument when pasted into a
                    // shell; ["-interpolation", "a b"] becomes ["-interpolation", "\"a b\""].
                    final int i = cmds.indexOf( "-interpolation" );
                    if ( i != -1 ) {
                        final String ip = cmds.get( i + 1 );
                        cmds.remove( i + 1 );
                        cmds.add( i + 1, "\"" + ip + "\"" );
                    }
                    // The index command, if any, follows on the next line so both commands can be
                    // copied at once.
                    String cmd = RTBInvoker.getCommand( cmds );
                    cmd = I18N.get( "CreateNewCoverageWizard.requestlookslike" ) + "\n" + cmd;
                    if ( params.dbparams != null ) {
                        cmd += "\n" + RTBInvoker.getCommand( RTBInvoker.getIndexCommand( params.dbparams ) );
                    }
                    copyPaste.textarea.setText( cmd );
                    // Puts the caret at the start so the text area shows the beginning of the
                    // command.
                    copyPaste.textarea.setCaretPosition( 0 );

                    // show the copy paste panel
                    stacked.setVisible( 1 );
                    return true;
                }
                }
                // Any selection other than 0 to 3 keeps the wizard on the choice step.
                return false;
            }
        } );
        // The stacked panel is present from the start, driven by the login action; the
        // radio-button listener later removes or adds it.
        wizard.addPanel( stacked, loginAction );
        return wizard;
    }

}
