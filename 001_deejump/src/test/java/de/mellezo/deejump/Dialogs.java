package de.mellezo.deejump;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.vividsolutions.jump.workbench.JUMPWorkbench;
import com.vividsolutions.jump.workbench.plugin.PlugInContext;

/**
 * Lets tests run code that opens modal dialogs without blocking: a watcher hands each new modal dialog to the next
 * queued handler; a message box without a handler is answered with its first button, and its message is recorded.
 */
public class Dialogs {

    /**
     * Works on a dialog that has appeared (runs on the event dispatch thread).
     */
    public interface Handler {
        void handle( JDialog dialog )
                                throws Exception;
    }

    /**
     * Shared between the test thread (expect) and the event dispatch thread (poll), so every
     * access synchronizes on the list. Handlers are used first in, first out, in the order the
     * dialogs appear.
     */
    private static final LinkedList<Handler> handlers = new LinkedList<Handler>();

    /**
     * the messages of the message boxes answered so far
     */
    public static final List<String> messages = Collections.synchronizedList( new LinkedList<String>() );

    /**
     * Compared by identity so that each window is handled once, although it stays showing across
     * several polls. Nothing is ever removed.
     */
    private static final Set<Window> seen = Collections.newSetFromMap( new IdentityHashMap<Window, Boolean>() );

    static {
        Thread t = new Thread() {
            @Override
            public void run() {
                while ( true ) {
                    try {
                        // Checks every 50 ms. invokeAndWait runs poll on the event dispatch
                        // thread; a modal dialog keeps pumping events there, so poll still runs
                        // while the dialog blocks the code that opened it.
                        Thread.sleep( 50 );
                        SwingUtilities.invokeAndWait( new Runnable() {
                            public void run() {
                                poll();
                            }
                        } );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A daemon thread, so the endless loop does not keep the JVM alive after the tests end.
        t.setDaemon( true );
        t.start();
    }

    static void poll() {
        for ( Window w : Window.getWindows() ) {
            // a dialog without buttons (a progress window) closes itself
            if ( !( w instanceof JDialog ) || !w.isShowing() || !( (Dialog) w ).isModal() || seen.contains( w )
                 || find( w, AbstractButton.class ) == null ) {
                continue;
            }
            seen.add( w );
            JDialog d = (JDialog) w;
            Handler h;
            synchronized ( handlers ) {
                // Null when no handler is queued; the dialog is then answered with its first
                // button.
                h = handlers.poll();
            }
            try {
                if ( h != null ) {
                    h.handle( d );
                } else {
                    JOptionPane pane = find( d, JOptionPane.class );
                    if ( pane != null ) {
                        messages.add( String.valueOf( pane.getMessage() ) );
                    }
                    // The first button found depth first, so in a message box this is its leftmost
                    // option.
                    find( d, AbstractButton.class ).doClick();
                    // without a window manager the focus does not go back by itself
                    if ( d.getOwner() != null ) {
                        d.getOwner().requestFocus();
                    }
                }
            } catch ( Exception e ) {
                // If a handler fails, disposing the dialog ends its modal loop, so the code that
                // opened it returns instead of hanging.
                e.printStackTrace();
                d.dispose();
            }
        }
    }

    /**
     * @param handler
     *            for the next modal dialog that appears
     */
    public static void expect( Handler handler ) {
        synchronized ( handlers ) {
            handlers.add( handler );
        }
    }

    /**
     * @return the handler that clicks the button with that text
     */
    public static Handler click( final String text ) {
        return new Handler() {
            public void handle( JDialog dialog ) {
                button( dialog, text ).doClick();
            }
        };
    }

    /**
     * @param c
     * @param type
     * @return the first component of that type below c (depth first), or null
     */
    public static <T> T find( Component c, Class<T> type ) {
        // Checks c itself before its children, so a dialog asked for its own type returns itself.
        if ( type.isInstance( c ) ) {
            return type.cast( c );
        }
        if ( c instanceof Container ) {
            for ( Component child : ( (Container) c ).getComponents() ) {
                T t = find( child, type );
                if ( t != null ) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * @param c
     * @param text
     * @return the button below c with that text, or null
     */
    public static AbstractButton button( Component c, String text ) {
        // text must not be null. A button whose text is null never matches.
        if ( c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText() ) ) {
            return (AbstractButton) c;
        }
        if ( c instanceof Container ) {
            for ( Component child : ( (Container) c ).getComponents() ) {
                AbstractButton b = button( child, text );
                if ( b != null ) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Runs code on the event dispatch thread and waits for it; dialogs it opens are handled as above.
     * 
     * @param code
     * @return what the code returns
     * @throws Exception
     */
    public static <T> T onEDT( Callable<T> code )
                            throws Exception {
        // Must not be called on the event dispatch thread: get would block that thread while the
        // task waits behind it in the queue. An exception thrown by code arrives wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>( code );
        SwingUtilities.invokeLater( task );
        return task.get();
    }

    /**
     * @param args
     *            the host's command line: plug-ins and shapefiles
     * @return the context of a new workbench window
     * @throws Exception
     */
    public static PlugInContext workbench( final String... args )
                            throws Exception {
        return onEDT( new Callable<PlugInContext>() {
            public PlugInContext call() {
                return JUMPWorkbench.start( args );
            }
        } );
    }
}
