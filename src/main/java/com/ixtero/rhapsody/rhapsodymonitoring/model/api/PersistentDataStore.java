/*
 * Declares a string store keyed by StoredStringKeys, with single and bulk writes and a clear. A
 * second store/retrieve pair is scoped per user and server, and the alert service uses that pair
 * for its read-alert list.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.util.Map;

public interface PersistentDataStore {
	public void storeValues(Map<PersistentDataStoreImpl.StoredStringKeys, String> storeItems);

	public void storeValue(PersistentDataStoreImpl.StoredStringKeys key, String value);

	public void storePerUserPerServerValue(PersistentDataStoreImpl.StoredStringKeys key, String value);

	public void clearStore();

	public String retrievePerUserPerServerValue(PersistentDataStoreImpl.StoredStringKeys key);

	public String retrieveValue(PersistentDataStoreImpl.StoredStringKeys key);
}
