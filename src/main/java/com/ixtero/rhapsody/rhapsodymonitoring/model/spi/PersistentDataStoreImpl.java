package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;

import java.util.Map;

/**
 * This is an implementation of the persistent data store. It uses a more complicated method of
 * retrieving data when storing per user per server data
 *
 */
@SuppressLint("DefaultLocale")
public class PersistentDataStoreImpl implements PersistentDataStore
{

    /**
     * Enum of the names of the fields that need to be stored by the PersistentDataStore
     */
    public enum StoredStringKeys
    {
        /**
         * Each constant's name() is used as the preference key. Renaming a constant leaves its
         * stored value unreachable under the new name.
         */
        USERNAME,
        ENGINEURL,
        PORT,
        PREVIOUSLYLOGGEDIN_V2,
        READ_ALERT_IDS,
        LOGLEVEL,
        USE_ADDITIONAL_CERT_LOCATION,
        ADDITIONAL_CERT_LOCATION,
        LICENSE_AGREEMENT_PREFS_NAME,
        TRUSTED_CERTIFICATES,
        SELF_SIGNED_HOSTS,
        CA_HOSTS

    }

    /**
     * Class Constants for various required sets of preferences
     */
    public final static String PREFS_NAME = "com.ixtero.rhapsody.rhapsodyMonitoring.PrefFile";
    public final static String LOG_LEVEL_PREFS_NAME = "settingsLogLevel";
    public final static String SERVER_DETAILS_PREFS_NAME = "settingsServerDetails";
    public final static String CERTIFICATE_LOCATION_PREFS_NAME = "settingsCertificateLocation";
    public final static String AUTO_UPDATE_PREFS_NAME = "settingsAutoPref";
    public final static String INACTIVITY_TIMEOUT_PREFS_NAME = "settingsInactivePref";
    public final static String LOGGING_PREFS_NAME = "settingsLogging";
    /**
     * storeValue files the EULA answer under the enum name "LICENSE_AGREEMENT_PREFS_NAME", not
     * under this constant's value.
     */
    public final static String LICENSE_AGREEMENT_PREFS_NAME = "licenseAgreementPref";

    /**
     * Private Class variables
     */
    private final SharedPreferences preferences;

    /**
     * Service constructor - create a new data store with a given context
     *
     * @param context   The context to use when interacting with the preferences manager
     */
    public PersistentDataStoreImpl(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        this.preferences = context.getSharedPreferences(PersistentDataStoreImpl.PREFS_NAME, 0);
        AppLog.v("Initialised the persistent data store service");
    }

    /**
     * Save a string value to a given key name to persistence store
     *
     * @param name  The name of the key to save the string under
     * @param value The value of the string to save
     */
    @Override
    public void storeValue(StoredStringKeys name, String value)
    {
        // commit() writes synchronously and returns false on failure. The caller blocks until the
        // write completes.
        if (!this.preferences.edit().putString(name.name(), value).commit()) {
            AppLog.d("Unable to save data to persistence store");
            AppLog.d("Trying to save " + value + " under key " + name);
        } else {
            AppLog.v("Saved " + value + " under key " + name);
        }
    }

    /**
     * Store multiple key value pairs to the persistent store given a map of key value pairs
     *
     * @param map   The map of key value pairs to store
     */
    @Override
    public void storeValues(Map<StoredStringKeys, String> map)
    {
        // All pairs go through one editor and one commit, so they are saved together or not at
        // all.
        SharedPreferences.Editor editor = this.preferences.edit();
        for (Map.Entry<StoredStringKeys, String> entry : map.entrySet()) {
            editor.putString(entry.getKey().name(), entry.getValue());
        }

        if (!editor.commit()) {
            AppLog.d("Unable to save data to persistence store");
            for (Map.Entry<StoredStringKeys, String> entry : map.entrySet()) {
                AppLog.d("Trying to save " + entry.getValue() + " under key " + entry.getKey().name());
            }
        } else {
            AppLog.v("Saved multiple values to the persistence store");
        }
    }

    /**
     * Retrieves a specific saved string value from the persistence storage
     *
     * @param key   The key name to look up
     * @return  The corresponding value of the string in persistence store
     */
    @Override
    public String retrieveValue(StoredStringKeys key)
    {
        AppLog.v("Retrieving " + key + " from persistence store");
        // Returns null when the key was never stored, which the login service treats as "not set".
        return this.preferences.getString(key.name(), null);
    }

    /**
     * Retrieves a specific saved string value from the persistent storage using key name combined
     * with the currently set username, engine url, and port use a unique identifier for per user
     * per server string values to be saved and retrieved
     *
     * @param key The key to be combined with the username, engineurl and port and retrieved from the persistence store
     * @return the corresponding string value for the location of the persistent storage. If there was no string for
     * that key, return an empty string
     */
    @Override
    public String retrievePerUserPerServerValue(StoredStringKeys key)
    {
        // construct the unique key to be looked up in persistent storage
        String username = this.preferences.getString(StoredStringKeys.USERNAME.name(), "");
        String engineUrl = this.preferences.getString(StoredStringKeys.ENGINEURL.name(), "");
        String port = this.preferences.getString(StoredStringKeys.PORT.name(), "");
        // For example, key PREVIOUSLYLOGGEDIN_V2 with username "user1", URL "engine1" and port
        // "8444" becomes "PREVIOUSLYLOGGEDIN_V2_USER1_ENGINE1_8444". Upper-casing makes "User1"
        // and "user1" share an entry. Missing parts become empty segments.
        String keyName = key.name() + "_" + username.toUpperCase() + "_" + engineUrl.toUpperCase() + "_" + port.toUpperCase();

        // retrieve the corresponding value for the key in the persistent storage
        AppLog.v("Retrieving " + keyName + " from persistence store");
        // Returns "" rather than null when nothing has been stored under the combined key.
        return this.preferences.getString(keyName, "");
    }

    /**
     * Stores a per user per server string value with the given key to the persistent storage location
     *
     * @param key    the key to store the string value with
     * @param value     the string value to store in the persistent storage location
     */
    @Override
    public void storePerUserPerServerValue(StoredStringKeys key, String value)
    {
        // construct the unique key to be looked up in persistent storage
        String username = this.preferences.getString(StoredStringKeys.USERNAME.name(), "");
        String engineUrl = this.preferences.getString(StoredStringKeys.ENGINEURL.name(), "");
        String port = this.preferences.getString(StoredStringKeys.PORT.name(), "");
        // Must build the key exactly as retrievePerUserPerServerValue does, or stored values are
        // never found again.
        String keyName = key.name() + "_" + username.toUpperCase() + "_" + engineUrl.toUpperCase() + "_" + port.toUpperCase();

        // attempt to store the value with the given key in the persistent storage
        if (!this.preferences.edit().putString(keyName, value).commit()) {
            AppLog.d("Unable to save data to persistance store");
            // The log shows the base key only, not the combined per-user key.
            AppLog.d("Trying to save " + value + " under key " + key);
        } else {
            AppLog.v("Saved " + value + " under key " + key);
        }
    }

    /**
     * Removes all data from persistence store
     */
    @Override
    public void clearStore()
    {
        // Removes every entry, including server details, the EULA answer and all per-user values.
        if (!this.preferences.edit().clear().commit()) {
            AppLog.d("Unable to save data to persistance store");
            AppLog.d("Trying to clear persistance store");
        } else {
            AppLog.v("Cleared persistence store");
        }
    }


}
