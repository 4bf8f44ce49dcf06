package de.mellezo.deejump.owsconfig.plugin;

import com.vividsolutions.jump.workbench.plugin.PlugInContext;

import de.mellezo.deejump.owsconfig.i18n.I18N;
import de.mellezo.deejump.util.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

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
     * Builds a wizard for the context.
     */
    interface WizardFactory {
        /**
         * @param context
         * @return the wizard, or null if it can't be used now
         */
        Wizard getWizard( PlugInContext context );
    }

    /**
     * Installs the menu items.
     * 
     * @param context
     */
    public void initialize( final PlugInContext context ) {
        add( context, "OWSConfigPlugin.editlocalwms", new WizardFactory() {
            public Wizard getWizard( PlugInContext c ) {
                return EditLocalWMSWizard.getWizard( c );
            }
        } );
    }

    private static void add( final PlugInContext context, String name, final WizardFactory factory ) {
        context.getFeatureInstaller().addMainMenuItem( new String[] { I18N.get( "OWSConfigPlugin.menu" ) },
                                                       I18N.get( name ), new ActionListener() {
                                                           public void actionPerformed( ActionEvent e ) {
                                                               Wizard wizard = factory.getWizard( context );
                                                               if ( wizard != null ) {
                                                                   wizard.setVisible( true );
                                                               }
                                                           }
                                                       } );
    }
}
