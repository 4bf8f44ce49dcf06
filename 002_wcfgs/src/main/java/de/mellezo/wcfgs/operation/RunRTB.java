/*
 * Runs an external process described by serialized parameters that the client sends. The
 * constructor decodes the base64 params value and deserializes an RTBParams object from it.
 * perform starts the process with output redirection and, when database parameters are attached,
 * starts the indexer on a background thread once the first process has ended. perform returns as
 * soon as the processes are launched.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.deejump.owsconfig.data.RTBParams;
import de.mellezo.deejump.owsconfig.tools.RTBInvoker;
import de.mellezo.wcfgs.CfgServlet;
import de.mellezo.wcfgs.i18n.I18N;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.deegree.framework.log.ILogger;
import org.deegree.framework.log.LoggerFactory;

public class RunRTB {

    static final ILogger LOG = LoggerFactory.getLogger( RunRTB.class );

    public boolean error;

    /**
     * Set only when the constructor succeeds; after error was set it stays null, so perform must
     * not be called then.
     */
    RTBParams params;

    public RunRTB( Map<String, String> p, ServletResponse response )
                            throws IOException {
        String ps = p.get( "params" );
        if ( ps == null ) {
            CfgServlet.sendError( I18N.get( "General.parameternotset", "PARAMS" ), response );
            error = true;
            return;
        }
        byte[] bs = Base64.decodeBase64( ps.getBytes() );
        // only the parameter classes are read from the stream
        ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bs ) ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc )
                                    throws IOException, ClassNotFoundException {
                // Each class descriptor must name RTBParams or its nested DBParams; any other
                // class stops reading with InvalidClassException before that class is loaded.
                if ( !desc.getName().equals( RTBParams.class.getName() )
                     && !desc.getName().equals( RTBParams.DBParams.class.getName() ) ) {
                    throw new InvalidClassException( desc.getName() );
                }
                return super.resolveClass( desc );
            }
        };
        try {
            params = (RTBParams) in.readObject();
        } catch ( ClassNotFoundException | InvalidClassException e ) {
            CfgServlet.sendError( I18N.get( "General.parameternotvalid", "PARAMS", "(...)" ), response );
            error = true;
            return;
        }
    }

    public void perform()
                            throws IOException {
        final Process p;
        // Output redirection is switched on here, whatever value the client sent.
        params.redirect = true;
        LOG.logInfo( "Starting process:\n" + RTBInvoker.getCommand( RTBInvoker.getCommand( params ) ) );
        p = RTBInvoker.start( params );
        // if a dbindexing should be started
        if ( params.dbparams != null ) {
            params.dbparams.redirect = true;
            // The indexer has to start after the main process finishes, so a separate thread waits
            // for it and this request does not block.
            new Thread() {
                @Override
                public void run() {
                    try {
                        p.waitFor();
                        try {
                            LOG.logInfo( "Starting process:\n" + RTBInvoker.getCommand( RTBInvoker.getIndexCommand( params.dbparams ) ) );
                            RTBInvoker.startIndexer( params.dbparams );
                        } catch ( IOException e ) {
                            LOG.logError( "Unknown error", e );
                        }
                    } catch ( InterruptedException e ) {
                        LOG.logWarning( de.mellezo.deejump.owsconfig.i18n.I18N.get( "RunRTB.couldnotwait" ) );
                    }
                }
            }.start();
        }
    }

}
