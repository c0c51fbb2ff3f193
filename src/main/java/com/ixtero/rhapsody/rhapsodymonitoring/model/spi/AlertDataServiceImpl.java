/*
 * Keeps the latest alert list and the set of alerts the user has read, and runs two background
 * loops. Registering the first AlertListener starts a polling thread that, while connected,
 * requests alerts through the RequestService at the configured interval. processAlertsRetrival
 * parses and sorts an alerts response, prunes the read set and notifies listeners. A second,
 * daemon thread, started by loadReadAlerts, saves the read set to the per-user-per-server store
 * every 30 seconds. The entries of currentReadAlerts are changed and copied only inside blocks
 * synchronized on that map, because both threads and callers touch it.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertsJson;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateTimeTypeConverter;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.ReadAlert;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.AlertDataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.PersistentDataStore;
import com.sun.jersey.api.client.ClientResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class AlertDataServiceImpl implements AlertDataService, SharedPreferences.OnSharedPreferenceChangeListener {
	private final DataService dataService;
	private final Context context;
	private final RequestService requestService;
	private final PersistentDataStore dataStore;
	private final List<AlertListener> alertListeners;
	/**
	 * Null whenever polling is stopped. startAutomaticUpdate and stopAutomaticUpdate rely on this
	 * null check, so a second polling thread is not started while this one is recorded.
	 */
	private Thread pollingEngineThread;
	/**
	 * Rebuilt on every shared-preference change. A polling thread that is already running keeps
	 * the runnable it was started with; only threads started later use the new one.
	 */
	private Runnable pollAlertsRunnable;
	/**
	 * Last successfully parsed alert list. It is null before the first parse, after a 403 response
	 * and after logout.
	 */
	private AlertsJson currentAlerts;
	private Thread storePersistenceDataThread;
	/**
	 * Read alerts keyed by alert id. loadReadAlerts and processLogout replace the whole map, and
	 * entries are pruned after each successfully parsed alert fetch.
	 */
	private Map<String, ReadAlert> currentReadAlerts;
	/**
	 * Starts true. A 403 alerts response sets it false, and any alerts response that passes the
	 * common error check sets it back to true.
	 */
	private boolean isViewAlertsEnabled;
	/**
	 * Set by the first processAlertsRetrival call whatever the response outcome. processLogout
	 * clears it, so the next alerts response announces initialization again.
	 */
	private boolean isAlertsInitialized;

	public AlertDataServiceImpl(final DataService dataService, final Context context, final RequestService requestService, final PersistentDataStore dataStore) {
		this.dataService = dataService;
		this.context = context;
		this.requestService = requestService;
		this.dataStore = dataStore;
		this.alertListeners = new ArrayList<AlertListener>();
		this.pollingEngineThread = null;
		this.pollAlertsRunnable = createPollingRunnable(this.context);
		this.currentAlerts = null;
		this.currentReadAlerts = new HashMap<String, ReadAlert>();
		// The save thread is only created here; loadReadAlerts starts it.
		this.storePersistenceDataThread = setUpStorePersistenceDataThread();
		isViewAlertsEnabled = true;
		isAlertsInitialized = false;
	}

	@Override
	public void registerAlertListener(final AlertListener alertListener) {
		// A duplicate registration is ignored, but startAutomaticUpdate still runs and starts
		// polling only when no polling thread is recorded.
		if (!alertListeners.contains(alertListener)) {
			alertListeners.add(alertListener);
		}

		startAutomaticUpdate();
	}

	@Override
	public void unregisterAlertListener(final AlertListener alertListener) {
		if (alertListeners.contains(alertListener)) {
			alertListeners.remove(alertListener);
		}

		// Polling stops only once the last listener has been removed. Removing a listener that was
		// never registered still runs this check.
		stopAutomaticUpdate();
	}

	private void startAutomaticUpdate() {
		if (!alertListeners.isEmpty() && pollingEngineThread == null) {
			this.pollingEngineThread = new Thread(null, pollAlertsRunnable, "AlertPollingService");
			this.pollingEngineThread.start();
		}
	}

	private void stopAutomaticUpdate() {
		if (alertListeners.isEmpty() && pollingEngineThread != null) {
			// The polling runnable treats an InterruptedException from its sleep as the signal to
			// leave its loop.
			pollingEngineThread.interrupt();
			pollingEngineThread = null;
		}
	}

	@Override
	public void getAlerts() {
		requestService.getAlerts();
	}

	@Override
	public void dismissAlert(final Alert alert, final int duration) {
		requestService.dismissAlert(alert, duration);
	}

	@Override
	public void reactivateAlert(final Alert alert) {
		requestService.reactivateAlert(alert);
	}

	@Override
	public void processAlertsRetrival(final ClientResponse response) {

		// Initialization is announced on the first response of any kind, including an error,
		// before the status is examined.
		if (!isAlertsInitialized) {
			isAlertsInitialized = true;

			for (final AlertListener listener : alertListeners) {
				listener.alertsInitialized();
			}
		}

		// A response that passes the common error check re-enables viewing. Only a 200 is then
		// parsed; any other passing status leaves the current list and the listeners untouched.
		if (!checkForCommonErrors(response, NoAccessRightsDialog.AccessRight.VIEW_ALERTS)) {
			isViewAlertsEnabled = true;

			final ReadResponseEntityTask getStringTask = new ReadResponseEntityTask();
			if (response.getStatus() == HttpURLConnection.HTTP_OK) {
				String jsonText = null;

				try {
					// get() blocks this thread until the body string is read. On interruption or
					// task failure, jsonText stays null and nothing is updated.
					jsonText = getStringTask.execute(response).get();
				} catch (final InterruptedException e) {
					AppLog.e("InterruptedException while processing component state retirval.", e);
				} catch (final ExecutionException e) {
					AppLog.e("ExecutionException while processing component state retirval.", e);
				}

				if (jsonText != null) {
					// DateTime fields need the registered converter. The alert list is sorted by
					// Alert's natural ordering before it is stored and sent out.
					final Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeTypeConverter()).create();
					try {
						final AlertsJson alerts = gson.fromJson(jsonText, AlertsJson.class);
						Collections.sort(alerts.getData().getAlerts());
						currentAlerts = alerts;

						// The read set is pruned and newBackgroundUnreadAlerts fires before
						// alertsUpdated. Listeners that query isAlertRead during the update
						// therefore see the pruned set.
						updateReadAlerts(alerts.getData());

						for (final AlertListener listener : alertListeners) {
							listener.alertsUpdated(alerts.getData());
						}

					} catch (final JsonSyntaxException error) {
						AppLog.e("JsonSyntaxException while processing component state retirval.", error);
					}
				}
			}
		} else if (response != null && response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) { //forbidden
			// Reached when the common check flagged the response and its status is 403. Viewing is
			// disabled, the list is cleared, and listeners receive null in place of alert data.
			isViewAlertsEnabled = false;
			currentAlerts = null;

			for (final AlertListener listener : alertListeners) {
				listener.alertsUpdated(null);
			}
		}
	}

	@Override
	public void processAlertUpdate(final ClientResponse response) {
		// When the response passes the common error check under the change-alerts right, the whole
		// list is requested again rather than patched locally.
		if (!checkForCommonErrors(response, NoAccessRightsDialog.AccessRight.CHANGE_ALERTS)) {
			getAlerts();
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Any preference key triggers a rebuild. The new runnable is used only by the next polling
		// thread that starts.
		pollAlertsRunnable = createPollingRunnable(context);
	}

	@Override
	public boolean userHasViewAlertsAccessRights() {
		return isViewAlertsEnabled;
	}

	@Override
	public boolean isAlertsInitialized() {
		return isAlertsInitialized;
	}

	private Runnable createPollingRunnable(final Context context) {
		return new Runnable() {
			@Override
			public void run() {

				boolean running = true;
				// Read once per thread start and passed to Thread.sleep, so the value is in
				// milliseconds. A changed setting applies only after polling restarts.
				int sleepPeriod = DataServiceUtils.parseAutoUpdateSetting(context);

				final ActivityUtils utils = new ActivityUtils();

				while (running) {

					// Each pass tells the common listeners about connectivity and requests alerts
					// only when connected. Offline passes just sleep and try again.
					if (utils.isConnected(context)) {

						for (final CommonListener listener : dataService.getCommonListeners()) {
							listener.hasInternetConnection();
						}

						getAlerts();
					} else {
						for (final CommonListener listener : dataService.getCommonListeners()) {
							listener.noInternetConnection();
						}

					}

					try {
						Thread.sleep(sleepPeriod);
					} catch (final InterruptedException e) {
						running = false;
					}
				}
			}

		};
	}

	private Thread setUpStorePersistenceDataThread() {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean running = true;

				while (running) {

					// Saves at once on start, then every 30 000 ms until interrupted.
					storeReadAlerts();

					try {
						Thread.sleep(30 * 1000);
					} catch (final InterruptedException e) {
						running = false;
					}
				}

			}
		});
		// As a daemon thread, it does not by itself keep the process alive.
		thread.setDaemon(true);

		return thread;

	}

	private boolean checkForCommonErrors(final ClientResponse response, final NoAccessRightsDialog.AccessRight accessRight) {
		// Delegates status handling to DataServiceUtils, passing the common listeners, the
		// required access right and the alerts service. Callers treat a true result as an error
		// response.
		return DataServiceUtils.checkForErrorResponseCode(response, dataService.getCommonListeners(), accessRight, DataServiceUtils.RhapsodyService.ALERTS_SERVICE);
	}

	@Override
	public AlertsJson getCurrentAlerts() {
		return currentAlerts;
	}

	@Override
	public void markAlertAsRead(final String alertId, final Alert.State state, final AlertData.Severity severity) {
		synchronized (currentReadAlerts) {
			// Overwrites any earlier entry for the same id, so the stored state and severity are
			// those from the latest mark.
			currentReadAlerts.put(alertId, new ReadAlert(alertId, state, severity));
		}
	}

	@Override
	public void markAllAlertsAsRead() {
		// Does nothing before any list has been parsed, or after a 403. Otherwise the read set
		// becomes exactly the current alerts and is saved at once rather than waiting for the
		// 30-second loop.
		if (currentAlerts != null) {
			synchronized (currentReadAlerts) {
				currentReadAlerts.clear();

				for (final Alert alert : currentAlerts.getData().getAlerts()) {
					currentReadAlerts.put(alert.getId(), new ReadAlert(alert.getId(), alert.getState(), alert.getSeverity()));
				}
			}

			storeReadAlerts();
		}
	}

	@Override
	public boolean isAlertRead(final String alertId) {
		synchronized (currentReadAlerts) {
			return currentReadAlerts.containsKey(alertId);
		}
	}

	/**
	 * Keeps a read entry only if an equal ReadAlert, built from a current alert's id, state and
	 * severity, is in the set, as decided by ReadAlert's equals and hashCode. The unread count is
	 * the number of distinct current states minus the surviving read entries: with 5 alerts and 2
	 * surviving entries, listeners are told 3.
	 */
	private void updateReadAlerts(final AlertData alerts) {
		final Set<ReadAlert> currentAlertStates = new HashSet<ReadAlert>();
		for (final Alert alert : alerts.getAlerts()) {
			currentAlertStates.add(new ReadAlert(alert.getId(), alert.getState(), alert.getSeverity()));
		}

		synchronized (currentReadAlerts) {
			final Iterator<Map.Entry<String, ReadAlert>> it = currentReadAlerts.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<String, ReadAlert> entry = it.next();

				if (!currentAlertStates.contains(entry.getValue())) {
					it.remove();
				}
			}
		}

		final int numberUnread = currentAlertStates.size() - currentReadAlerts.size();
		for (final AlertListener listener : alertListeners) {
			listener.newBackgroundUnreadAlerts(numberUnread);
		}
	}

	private Map<String, ReadAlert> getReadAlerts() {
		// A null or empty stored string yields an empty map. Stored JSON is a collection of
		// ReadAlert objects, re-keyed by alert id, with a later duplicate id replacing an earlier
		// one.
		final String jsonString = dataStore.retrievePerUserPerServerValue(PersistentDataStoreImpl.StoredStringKeys.READ_ALERT_IDS);
		final Map<String, ReadAlert> readMap = new HashMap<String, ReadAlert>();

		if (StringUtils.isNotEmpty(jsonString)) {
			final Gson gson = new GsonBuilder().create();
			try {
				// The anonymous TypeToken subclass captures the generic Collection<ReadAlert> type
				// for Gson.
				final Collection<ReadAlert> alerts = gson.fromJson(jsonString, new TypeToken<Collection<ReadAlert>>() {
					private static final long serialVersionUID = 1L;
				}.getType());

				if (alerts != null) {
					for (final ReadAlert alert : alerts) {
						readMap.put(alert.getAlertId(), alert);
					}
				}
			} catch (final JsonIOException e) {
				AppLog.e("JsonIOException while processing read alerts from persistance store.", e);
			}
		}

		return readMap;
	}

	@Override
	public void storeReadAlerts() {
		final Gson gson = new GsonBuilder().create();
		Map<String, ReadAlert> persistentReadAlerts;
		// The local reference keeps the lock and the copy on the same map even if loadReadAlerts
		// or processLogout swaps the field meanwhile. The copy lets serialization and the store
		// write run without holding the lock.
		final Map<String, ReadAlert> readAlerts = currentReadAlerts;
		synchronized (readAlerts) {
			persistentReadAlerts = new HashMap<String, ReadAlert>(readAlerts);
		}

		try {
			// Only the values are written, as a JSON array; getReadAlerts rebuilds the id keys
			// from them.
			final String json = gson.toJson(persistentReadAlerts.values());

			dataStore.storePerUserPerServerValue(PersistentDataStoreImpl.StoredStringKeys.READ_ALERT_IDS, json);
		} catch (final JsonIOException error) {
			AppLog.e("JsonIOException while storing read alerts to persistance store.", error);
		}
	}

	@Override
	public void loadReadAlerts() {
		// The loaded set replaces the in-memory map before the thread starts, so the thread's
		// immediate first save writes the loaded set back rather than an empty map.
		currentReadAlerts = getReadAlerts();
		// A Thread can be started only once. A thread that is running or has finished is therefore
		// interrupted and replaced with a fresh one before starting.
		if (storePersistenceDataThread.getState() != Thread.State.NEW) {
			storePersistenceDataThread.interrupt();
			storePersistenceDataThread = setUpStorePersistenceDataThread();
		}
		storePersistenceDataThread.start();
	}

	@Override
	public void stopAutomaticReadAlertsSave() {
		// The save loop exits at its next sleep; loadReadAlerts later replaces the stopped thread.
		storePersistenceDataThread.interrupt();
	}

	@Override
	public void processLogout() {
		// Saving happens before the reset so that marks made since the last periodic save are
		// kept. The fields then return to their constructor values, so the next alerts response
		// announces initialization again.
		storeReadAlerts();
		stopAutomaticReadAlertsSave();
		
		currentAlerts = null;
		currentReadAlerts = new HashMap<String, ReadAlert>();
		isViewAlertsEnabled = true;
		isAlertsInitialized = false;
	}

}
