/*
 * A Binder that only carries a weak reference to its service, for callers in the same process.
 */
package com.mivorio.dev137436.app217046;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services (AudioService, SoundboardService,
 * AudioCacheService). Clients in the same process reach the service through serviceRef. The
 * reference is weak so a binder still held by the system does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
