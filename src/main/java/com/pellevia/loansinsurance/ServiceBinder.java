package com.pellevia.loansinsurance;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
