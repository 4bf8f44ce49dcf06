// Stand-in for the deegree library's class (not served by any registry), written for this project.
package org.deegree.framework.util;

public class Pair<T, U> {

    public T first;

    public U second;

    public Pair( T first, U second ) {
        this.first = first;
        this.second = second;
    }
}
