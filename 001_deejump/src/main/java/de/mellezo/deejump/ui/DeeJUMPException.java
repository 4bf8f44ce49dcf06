package de.mellezo.deejump.ui;

/**
 * A failure of a service the plug-in talks to, with a message for the user.
 */
public class DeeJUMPException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     */
    public DeeJUMPException( String message ) {
        // The message is what getLocalizedMessage returns, which GuiUtils.unknownError shows the
        // user.
        super( message );
    }
}
