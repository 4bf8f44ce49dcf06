// Stand-in for the deegree library's class (not served by any registry), written for this project.
// Logs through java.util.logging, under the name of the class that asked for the logger.
package org.deegree.framework.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerFactory {

    public static ILogger getLogger( Class<?> type ) {
        final String name = type.getName();
        final Logger log = Logger.getLogger( name );
        return new ILogger() {

            public void logDebug( String message ) {
                log.logp( Level.FINE, name, null, message );
            }

            public void logDebug( String message, Object value ) {
                if ( log.isLoggable( Level.FINE ) ) {
                    log.logp( Level.FINE, name, null, message + value );
                }
            }

            public void logInfo( String message ) {
                log.logp( Level.INFO, name, null, message );
            }

            public void logWarning( String message ) {
                log.logp( Level.WARNING, name, null, message );
            }

            public void logError( String message ) {
                log.logp( Level.SEVERE, name, null, message );
            }

            public void logError( String message, Throwable error ) {
                log.logp( Level.SEVERE, name, null, message, error );
            }
        };
    }
}
