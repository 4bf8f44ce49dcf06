/*
 * Command-line entry point that prints a fixed version notice.
 */
package de.mellezo.wcfgs;

public class Version {

    public static void main(String[] args) {
        System.out.println( "Your configuration service is a trunk version after 0.9.1." );
    }
}
