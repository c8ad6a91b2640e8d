/*
 * Registration outcome callback; BaseApiDispatcher calls one of these methods when the impl
 * reports success or failure.
 */
package com.zalmerix.galritix.api;

public interface GalritixAPIHandler {

	public void registerSuccess();

	public void registerFailure();

}
