/*
 * Writes a plain-text listing of every registered user to the response, one line per user.
 */
package de.mellezo.wcfgs.operation;

import de.mellezo.wcfgs.data.Users;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;

import org.deegree.framework.util.StringTools;

public class GetUsers {

    public boolean error;

    public void perform( ServletResponse response, Users users )
                            throws IOException {
        PrintWriter out = new PrintWriter( new OutputStreamWriter( response.getOutputStream() ) );
        for ( Users.User u : users.users.values() ) {
            // Each line is the name, the add/remove flag and the comma-joined service list, for
            // example "admin true svc1,svc2".
            out.println( u.name + " " + u.canAddRemove + " " + StringTools.listToString( u.services, ',' ) );
        }
        out.close();
    }

}
