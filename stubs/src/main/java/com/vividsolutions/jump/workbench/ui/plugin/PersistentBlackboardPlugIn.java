// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.ui.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.vividsolutions.jump.util.Blackboard;
import com.vividsolutions.jump.workbench.WorkbenchContext;

/**
 * The blackboard that outlives a session: one per user, kept in ~/.workbench/persistent-blackboard.ser and
 * written again on every put (values that are not serializable are kept for the session only).
 */
public class PersistentBlackboardPlugIn {

    private static final File FILE = new File( System.getProperty( "user.home" ),
                                               ".workbench/persistent-blackboard.ser" );

    private static Blackboard blackboard;

    /**
     * The context is ignored here; the host keeps this blackboard in the context's blackboard and
     * saves it on exit.
     */
    public static synchronized Blackboard get( WorkbenchContext context ) {
        if ( blackboard == null ) {
            blackboard = new PersistentBlackboard();
        }
        return blackboard;
    }

    private static class PersistentBlackboard extends Blackboard {

        @SuppressWarnings("unchecked")
        PersistentBlackboard() {
            if ( FILE.isFile() ) {
                try ( ObjectInputStream in = new ObjectInputStream( new FileInputStream( FILE ) ) ) {
                    properties.putAll( (Map<String, Object>) in.readObject() );
                } catch ( Exception e ) {
                    System.err.println( "Could not read " + FILE + ": " + e );
                }
            }
        }

        @Override
        public synchronized void put( String key, Object value ) {
            super.put( key, value );
            HashMap<String, Object> saved = new HashMap<String, Object>();
            for ( Map.Entry<String, Object> entry : properties.entrySet() ) {
                if ( entry.getValue() instanceof Serializable ) {
                    saved.put( entry.getKey(), entry.getValue() );
                }
            }
            FILE.getParentFile().mkdirs();
            try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( FILE ) ) ) {
                out.writeObject( saved );
            } catch ( Exception e ) {
                System.err.println( "Could not write " + FILE + ": " + e );
            }
        }
    }
}
