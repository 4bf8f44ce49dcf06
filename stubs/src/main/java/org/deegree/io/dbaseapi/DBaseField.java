// Stand-in for the deegree library's class (not served by any registry), written for this project.
// One field descriptor of a dBase (.dbf) file.
package org.deegree.io.dbaseapi;

public class DBaseField {

    public final String name;

    /** C (text), N or F (number), D (date), L (logical), ... */
    public final char type;

    public final int length;

    public final int decimals;

    public DBaseField( String name, char type, int length, int decimals ) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimals = decimals;
    }
}
