// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.framework.log;

public interface ILogger {

    void logDebug( String message );

    void logDebug( String message, Object value );

    void logInfo( String message );

    void logWarning( String message );

    void logError( String message );

    void logError( String message, Throwable error );
}
