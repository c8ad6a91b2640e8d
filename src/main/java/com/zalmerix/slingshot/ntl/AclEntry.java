/*
 * Read and write permissions for one key, looked up by AccessControlList.
 */
package com.zalmerix.slingshot.ntl;

final public class AclEntry {
    public boolean read;
    public boolean write;
}
