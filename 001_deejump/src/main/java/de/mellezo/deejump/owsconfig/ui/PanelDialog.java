package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A modal dialog that shows a panel with OK and Cancel; its title is the panel's toString().
 */
public class PanelDialog extends JDialog {

    private static final long serialVersionUID = 6511004426962591226L;

    /**
     * Decides whether OK may close the dialog.
     */
    public interface OkCheck {
        /**
         * @return true, if the dialog may close
         */
        boolean isOk();
    }

    /**
     * true, if the dialog was closed with OK
     */
    public boolean clickedOk;

    public final JButton ok = new JButton( I18N.get( "General.ok" ) );

    public final JButton cancel = new JButton( I18N.get( "General.cancel" ) );

    /**
     * @param owner
     * @param panel
     */
    public PanelDialog( JFrame owner, JPanel panel ) {
        // OK always closes the dialog when there is no check.
        this( owner, panel, null );
    }

    /**
     * @param owner
     * @param panel
     */
    public PanelDialog( JDialog owner, JPanel panel ) {
        // Modal. The title is panel.toString(), which is why the panels override toString().
        super( owner, panel.toString(), true );
        init( panel, null );
    }

    /**
     * @param owner
     * @param panel
     * @param check
     *            may refuse OK, may be null
     */
    public PanelDialog( JFrame owner, JPanel panel, OkCheck check ) {
        super( owner, panel.toString(), true );
        init( panel, check );
    }

    /**
     * clickedOk stays false on Cancel and on closing the window.
     */
    private void init( JPanel panel, final OkCheck check ) {
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( cancel );
        getContentPane().add( panel, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        ok.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // The check runs on every OK press. If it refuses, the dialog stays open and
                // clickedOk is unchanged.
                if ( check == null || check.isOk() ) {
                    clickedOk = true;
                    dispose();
                }
            }
        } );
        cancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        // Packed first, so the size is known when the dialog is positioned. With a null owner it
        // is centred on the screen.
        pack();
        setLocationRelativeTo( getOwner() );
    }
}
