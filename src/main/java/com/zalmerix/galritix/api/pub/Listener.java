/*
 * Declares no members, so implementing it requires no methods.
 */
package com.zalmerix.galritix.api.pub;

public interface Listener {
}
