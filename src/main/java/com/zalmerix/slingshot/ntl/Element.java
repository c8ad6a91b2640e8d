package com.zalmerix.slingshot.ntl;

/**
 * Declares no members; genericDupe casts dupe() to this type.
 */
public interface Element {
}
