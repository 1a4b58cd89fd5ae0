package com.ixleto.nuevoluna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client its service. */
public class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a client holding the binder does not keep the service alive. get() may return null.
	 */
	public final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
