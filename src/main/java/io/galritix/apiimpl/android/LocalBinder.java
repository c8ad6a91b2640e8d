package io.galritix.apiimpl.android;

import android.os.Binder;

/**
 * Binder handed to local clients. It holds the owning service.
 */
public class LocalBinder extends Binder {
    final GalritixService service;

    public LocalBinder(GalritixService service) {
        this.service = service;
    }
}
