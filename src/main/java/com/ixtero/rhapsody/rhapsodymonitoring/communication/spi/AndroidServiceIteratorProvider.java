/*
 * Passes both of Jersey's provider lookups, for instances and for classes, straight to Jersey's
 * DefaultServiceIteratorProvider with the caller's arguments unchanged. Lookups therefore behave
 * exactly as the default does, using the class loader Jersey supplies.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.spi;

import java.util.Iterator;

import com.sun.jersey.spi.service.ServiceFinder;

/**
 * Tells Jersey where its providers (readers, writers, header delegates) are. In this host the
 * class path keeps Jersey's META-INF/services files, so the lookup reads them through the class
 * loader that Jersey gives.
 */
public class AndroidServiceIteratorProvider<T> extends ServiceFinder.ServiceIteratorProvider<T> {

	/**
	 * A single default provider serves both lookups.
	 */
	private final ServiceFinder.ServiceIteratorProvider<T> servicesFiles = new ServiceFinder.DefaultServiceIteratorProvider<T>();

	@Override
	public Iterator<T> createIterator(Class<T> service, String serviceName, ClassLoader loader, boolean ignoreOnClassNotFound) {
		// ignoreOnClassNotFound is passed through, so Jersey's choice to skip or fail on a missing
		// class still applies.
		return servicesFiles.createIterator(service, serviceName, loader, ignoreOnClassNotFound);
	}

	@Override
	public Iterator<Class<T>> createClassIterator(Class<T> service, String serviceName, ClassLoader loader, boolean ignoreOnClassNotFound) {
		return servicesFiles.createClassIterator(service, serviceName, loader, ignoreOnClassNotFound);
	}

}
