/*
 * Signals a dirty-flag call on an element that has no ACL attached.
 */
package com.zalmerix.slingshot.ntl;

final public class NoAclException extends NtlException {
    public NoAclException(String s) {
        super(s);
    }
}
