/*
 * Command-line tool that adds one user to a users file. It loads the file, refuses a name that
 * already exists, stores the password as an MD5 hash with the service-permission flag, and writes
 * the file back.
 */
package de.mellezo.wcfgs.util;

import de.mellezo.wcfgs.data.Users;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Command-line-interface to user management.
 */
public class ManageUsers {

	@SuppressWarnings("boxing")
	public static void main( String[] args )
			throws IOException {
		if ( args.length < 5 ) {
			System.out.println( "Usage: ... <usersfile> add username password true|false" );
			System.out.println( "(the last parameter set to true means the user may add/remove services)" );
			System.exit( 1 );
		}
		Users users = new Users( new File( args[0] ) );
		// Exits with status 1 if the name exists, leaving the file unchanged.
		if ( users.users.containsKey( args[2] ) ) {
			System.out.println( "User " + args[2] + " already exists." );
			System.exit( 1 );
		}
		// Only the exact string "true" grants the permission, so "TRUE" or "yes" gives false; the
		// new user starts with an empty list.
		users.users.put( args[2], new Users.User( args[2], MD5Hasher.getMD5( args[3] ), args[4].equals( "true" ),
				new LinkedList<String>() ) );
		users.write( new File( args[0] ) );
	}
}
