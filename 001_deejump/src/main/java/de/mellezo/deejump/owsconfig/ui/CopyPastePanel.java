package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows text (command lines) for the user to copy and paste.
 */
public class CopyPastePanel extends JPanel {

    private static final long serialVersionUID = -3046407373640930561L;

    /**
     * the text to copy
     */
    public final JTextArea textarea = new JTextArea( 15, 60 );

    public CopyPastePanel() {
        super( new BorderLayout() );
        // Read-only, so the text can be copied but not changed; lines wrap to fit the width.
        textarea.setEditable( false );
        textarea.setLineWrap( true );
        add( new JScrollPane( textarea ), BorderLayout.CENTER );
    }

    @Override
    public String toString() {
        return I18N.get( "CopyPastePanel.title" );
    }
}
