/*
 * Decides, for each field key, whether reads and writes are allowed, using default flags for keys
 * that have no AclEntry. It also carries the dirty and attached flags that elements set on it.
 */
package com.zalmerix.slingshot.ntl;

import java.util.Hashtable;

final public class AccessControlList {
    final public void checkRead(String key, String name) throws IllegalAccessException {
        AclEntry entry = (AclEntry) entries.get(key);

        // Without an entry the default applies, otherwise the entry's own flag
        if (entry == null && !defaultRead || entry != null && !entry.read)
            throw new IllegalAccessException("No Read access to '" + name + "'");
    }

    final public void checkWrite(String key, String name) throws IllegalAccessException {
        AclEntry entry = (AclEntry) entries.get(key);
        // Follows the same rule as checkRead, using the write flags.
        if (entry == null && !defaultWrite || entry != null && !entry.write)
            throw new IllegalAccessException("No Write access to '" + name + "'");
    }

    public boolean dirty;
    public boolean attached;
    private boolean defaultRead;
    private boolean defaultWrite;
    private Hashtable entries = new Hashtable();
}
