package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
