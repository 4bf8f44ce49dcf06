package de.mellezo.wcfgs.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the bundle <code>messages</code> beside this class and fills in their arguments.
 */
public class I18N {

    /**
     * Loaded once when the class initialises; a missing bundle makes that initialisation fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( "de.mellezo.wcfgs.i18n.messages" );

    /**
     * @param key
     * @param arguments
     * @return the message with the arguments filled in, or the key itself if the bundle lacks it
     */
    public static String get( String key, Object... arguments ) {
        try {
            // MessageFormat replaces {0} and so on and treats single quotes as escapes, so a
            // message needs '' for one quote.
            return MessageFormat.format( BUNDLE.getString( key ), arguments );
        } catch ( MissingResourceException e ) {
            // An absent key shows up as the key text rather than an exception.
            return key;
        }
    }
}
