/*
 * Pairs a GalritixAPIMessage with a timestamp and keeps a reference to the apiImpl passed in.
 */
package io.galritix.apiimpl.android;

import com.zalmerix.galritix.api.GalritixAPIMessage;

final class PendingMessage {
    GalritixAPIMessage message;
    long timestamp;

    private PendingMessage(GalritixAPIAndroidImpl apiImpl) {
        this.impl = apiImpl;
    }

    PendingMessage(GalritixAPIAndroidImpl apiImpl, byte marker) {
        this(apiImpl);
    }

    final GalritixAPIAndroidImpl impl;
}
