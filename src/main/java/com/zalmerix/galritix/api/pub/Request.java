package com.zalmerix.galritix.api.pub;

/**
 * Declares no members; galritix_unregister_req implements it and returns it from newInstance.
 */
public interface Request {
}
