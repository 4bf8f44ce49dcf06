package de.mellezo.deejump.util;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog that leads through a list of panels, one at a time, each with the action that decides whether the user
 * may leave it.
 */
public class Wizard extends JDialog {

    private static final long serialVersionUID = -3370617420011437311L;

    /**
     * What happens when the user leaves a panel, and whether the user may.
     */
    public interface Action {

        /**
         * @return true, if the wizard may go on to the next panel (or finish on the last)
         */
        boolean forward();

        /**
         * @return true, if the wizard may go back to the previous panel
         */
        boolean backward();

        /**
         * @return true, if the next button is enabled
         */
        boolean canForward();

        /**
         * @param listener
         *            to be called whenever canForward may have changed
         */
        void addListener( ActionListener listener );
    }

    private final List<JPanel> panels = new ArrayList<JPanel>();

    private final List<Action> actions = new ArrayList<Action>();

    private final JPanel cards = new JPanel( new CardLayout() );

    private int current;

    public final JButton back = new JButton( I18N.get( "Wizard.back" ) );

    public final JButton next = new JButton( I18N.get( "Wizard.next" ) );

    public final JButton cancel = new JButton( I18N.get( "General.cancel" ) );

    /**
     * @param owner
     * @param panels
     * @param actions
     *            one for each panel
     */
    public Wizard( JFrame owner, List<? extends JPanel> panels, List<? extends Action> actions ) {
        super( owner );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( back );
        buttons.add( next );
        buttons.add( cancel );
        getContentPane().add( cards, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        // Actions are paired with panels by index, so actions needs at least as many entries as
        // panels.
        for ( int i = 0; i < panels.size(); ++i ) {
            addPanel( panels.get( i ), actions.get( i ) );
        }
        back.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // The first panel has no way back, and the current action may still refuse the
                // step.
                if ( current > 0 && Wizard.this.actions.get( current ).backward() ) {
                    show( current - 1 );
                }
            }
        } );
        next.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // A false forward() keeps the current panel, also on the last one, where the step
                // would otherwise close the dialog.
                if ( !Wizard.this.actions.get( current ).forward() ) {
                    return;
                }
                if ( current + 1 < Wizard.this.panels.size() ) {
                    show( current + 1 );
                } else {
                    dispose();
                }
            }
        } );
        cancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );
        // Needs at least one panel, since show(0) reads panels.get(0).
        show( 0 );
        pack();
        setLocationRelativeTo( owner );
    }

    /**
     * Appends a panel.
     * 
     * @param panel
     * @param action
     */
    public void addPanel( JPanel panel, final Action action ) {
        panels.add( panel );
        actions.add( action );
        // The card is named by the panel's identity hash; show() has to build the same key to
        // bring it up.
        cards.add( panel, "" + System.identityHashCode( panel ) );
        action.addListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // Only the shown panel's action may change the buttons. The size check keeps a
                // current left behind by removePanel from indexing past the list.
                if ( current < actions.size() && actions.get( current ) == action ) {
                    updateButtons();
                }
            }
        } );
        updateButtons();
    }

    /**
     * Removes a panel (if it is there).
     * 
     * @param panel
     */
    public void removePanel( JPanel panel ) {
        int i = panels.indexOf( panel );
        if ( i == -1 ) {
            return;
        }
        panels.remove( i );
        actions.remove( i );
        cards.remove( panel );
        updateButtons();
    }

    private void show( int index ) {
        current = index;
        JPanel panel = panels.get( index );
        ( (CardLayout) cards.getLayout() ).show( cards, "" + System.identityHashCode( panel ) );
        setTitle( panel.toString() );
        updateButtons();
    }

    private void updateButtons() {
        // current can point past the list before any panel is added, or after the current panel or
        // later ones were removed.
        if ( current >= panels.size() ) {
            return;
        }
        back.setEnabled( current > 0 );
        // On the last panel the button reads as finish, because pressing it disposes the dialog.
        next.setText( I18N.get( current + 1 < panels.size() ? "Wizard.next" : "Wizard.finish" ) );
        next.setEnabled( actions.get( current ).canForward() );
    }
}
