/*
 * Base checked exception for this package; NoAclException extends it.
 */
package com.zalmerix.slingshot.ntl;

public class NtlException extends Exception {
    public NtlException(String s) {
        super(s);
    }
}
