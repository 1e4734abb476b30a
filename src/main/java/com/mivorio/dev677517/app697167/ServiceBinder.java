/*
 * Wraps a service in a Binder that holds only a weak reference, so a client that keeps the binder
 * does not keep the service reachable.
 */
package com.mivorio.dev677517.app697167;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. The reference is weak, so
 * serviceRef.get() can yield null.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
