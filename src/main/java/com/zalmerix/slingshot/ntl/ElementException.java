/*
 * Thrown by Element setters when a field name or value type does not fit.
 */
package com.zalmerix.slingshot.ntl;

final public class ElementException extends Exception {
    public ElementException(String s) {
        super(s);
    }
}
