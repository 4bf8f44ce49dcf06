/*
 * Streams a process's standard output into a read-only text area while the process runs. Each
 * setProcess call starts a background thread that reads the output line by line and hands every
 * line to the Swing event thread for appending. The constructor calls setProcess itself, and later
 * calls add more readers that append below the earlier text.
 */
package de.mellezo.deejump.owsconfig.ui;

import de.mellezo.deejump.owsconfig.i18n.I18N;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

/**
 * Shows the output of a running process as it comes.
 */
public class LogPanel extends JPanel {

    private static final long serialVersionUID = 2750357404216553170L;

    private static final ILogger LOG = LoggerFactory.getLogger( LogPanel.class );

    private final JTextArea textarea = new JTextArea( 20, 60 );

    /**
     * @param process
     *            whose output is shown
     */
    public LogPanel( Process process ) {
        super( new BorderLayout() );
        textarea.setEditable( false );
        add( new JScrollPane( textarea ), BorderLayout.CENTER );
        setProcess( process );
    }

    /**
     * Shows the output of another process below the output so far.
     * 
     * @param process
     */
    public void setProcess( final Process process ) {
        // A new thread starts on every call, and earlier readers keep running. The output of two
        // running processes can therefore interleave.
        new Thread() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
                try {
                    String line;
                    while ( ( line = in.readLine() ) != null ) {
                        // readLine strips the line ending, so a newline is added back.
                        final String s = line + "\n";
                        // The text area is changed only on the Swing event thread.
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                textarea.append( s );
                            }
                        } );
                    }
                    // The reader is closed only when the stream ends without an error.
                    in.close();
                } catch ( IOException e ) {
                    LOG.logError( "Could not read the process output", e );
                }
            }
        }.start();
    }

    @Override
    public String toString() {
        return I18N.get( "LogPanel.title" );
    }
}
