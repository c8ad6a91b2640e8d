package io.galritix.apiimpl.android;

import android.os.Binder;

/**
 * Binder handed to local clients. It holds the owning service.
 */
public class GalritixService$LocalBinder extends Binder {
    final GalritixService service;

    public GalritixService$LocalBinder(GalritixService android) {
        service = android;
    }
}
