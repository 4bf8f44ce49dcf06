/*
 * Shows a modal wait dialog whose title and label come from localized strings. Both constructors
 * pass true for modality and then run the shared layout setup. loop() polls until the dialog is
 * active and then hides it, so it must run on a thread other than the one blocked showing the
 * dialog.
 */
package de.mellezo.deejump.util;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog asking the user to wait.
 */
public class ProgressDialog extends JDialog {

    private static final long serialVersionUID = -7237129235588637730L;

    /**
     * 
     * @param jd
     *            the owner dialog
     */
    public ProgressDialog( JDialog jd ) {
        super( jd, I18N.get( "ProgressDialog.title" ), true );
        init();

    }

    /**
     * @param jframe
     *            the owner frame
     */
    public ProgressDialog( JFrame jframe ) {
        super( jframe, I18N.get( "ProgressDialog.title" ), true );
        init();
    }

    private void init() {
        JPanel jp = new JPanel();
        jp.setLayout( new GridBagLayout() );
        GridBagConstraints gb = new GridBagConstraints();

        gb.insets = new Insets( 5, 5, 5, 5 );
        jp.add( new JLabel( I18N.get( "ProgressDialog.wait" ) ), gb );
        getContentPane().add( jp );
        pack();
        setResizable( false );
        // Passing null centres the dialog on the screen rather than on its owner.
        setLocationRelativeTo( null );
        // The close button is ignored, so the dialog goes away only when code calls
        // setVisible(false), as loop() does.
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
    }

    /**
     * Waits until the dialog is active, then hides it.
     */
    public void loop() {
        // Polling every 100 ms; interrupts are swallowed, so the loop keeps waiting until the
        // dialog has actually appeared.
        while ( !isActive() ) {
            try {
                Thread.sleep( 100 );
            } catch ( InterruptedException ie ) {
                // keep waiting
            }
        }
        setVisible( false );
    }

}
