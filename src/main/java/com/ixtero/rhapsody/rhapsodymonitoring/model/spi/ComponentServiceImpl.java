/*
 * Forwards component state reads and changes to the RequestService and turns the matching server
 * responses into calls on registered ComponentInfoListeners. processComponentStateRetrival reads a
 * 200 body as a ComponentState name and passes it on with the component type.
 * processSetComponentState reports whether a change returned 204, or signals a 500 that the common
 * error check flagged. Listeners are kept in a list, added once each, and notified in registration
 * order.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ComponentInfoListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.RequestService;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.ComponentService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.sun.jersey.api.client.ClientResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ComponentServiceImpl implements ComponentService {
	private final DataService dataService;
	private final RequestService requestService;
	private final List<ComponentInfoListener> componentInfoListeners;

	public ComponentServiceImpl(final DataService dataService, final RequestService requestService) {
		this.dataService = dataService;
		this.requestService = requestService;
		this.componentInfoListeners = new ArrayList<ComponentInfoListener>();
	}

	@Override
	public void registerComponentInfoListener(final ComponentInfoListener listener) {
		// A listener already present is not added again, so each one is notified once per
		// response.
		if (!componentInfoListeners.contains(listener)) {
			componentInfoListeners.add(listener);
		}
	}

	@Override
	public void unregeisterComponentInfoListener(final ComponentInfoListener listener) {
		// Removing a listener that was never registered does nothing.
		if (componentInfoListeners.contains(listener)) {
			componentInfoListeners.remove(listener);
		}
	}

	@Override
	public void getComponentState(final int componentId) {
		requestService.getComponentState(componentId);
	}

	@Override
	public void setComponentState(final int componentId, final RetrieveComponentStateAsynTask.ComponentType componentType, final SetComponentStateAsynTask.ComponentAction action) {
		requestService.setComponentState(componentId, componentType, action);
	}

	@Override
	public void processComponentStateRetrival(final ClientResponse result, final RetrieveComponentStateAsynTask.ComponentType componentType, final int componentId) {

		// A 404, and any status other than 200, produces no listener call.
		if (result.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
			// TODO handle not found error
		} else if (result.getStatus() == HttpURLConnection.HTTP_OK) {
			final RetrieveComponentStateAsynTask.ComponentState state;

			try {
				final ReadResponseEntityTask getStringTask = new ReadResponseEntityTask();
				// get() blocks until the body string is read. The body must be exactly a
				// ComponentState constant name, because valueOf matches names case-sensitively. On
				// interruption or task failure, the method logs and returns without notifying
				// anyone.
				final String responseText = getStringTask.execute(result).get();
				state = RetrieveComponentStateAsynTask.ComponentState.valueOf(responseText);
			} catch (final InterruptedException e) {
				AppLog.e("InterruptedException while processing component state retirval.", e);
				return;
			} catch (final ExecutionException e) {
				AppLog.e("ExecutionException while processing component state retirval.", e);
				return;
			}

			// Each listener receives the caller-supplied componentType together with the parsed
			// state.
			for (final ComponentInfoListener listener : componentInfoListeners) {
				listener.componentStateRetrived(componentType, state);
			}
		}
	}

	@Override
	public void processSetComponentState(final ClientResponse result) {
		// When the common error check passes, listeners get true only for 204. Any other passing
		// status, for example 200, is reported as false.
		if (!checkForCommonErrors(result)) {
			for (final ComponentInfoListener listener : componentInfoListeners) {
				listener.componentStateChanged(result.getStatus() == HttpURLConnection.HTTP_NO_CONTENT);
			}
		} else if (result.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			for (final ComponentInfoListener listener : componentInfoListeners) {
				listener.internalErrorWhileProcessingComponent();
			}
		}
	}

	/**
	 * Checks under the set-component-state access right and the component service. Only
	 * processSetComponentState calls it.
	 */
	private boolean checkForCommonErrors(final ClientResponse response) {
		return DataServiceUtils.checkForErrorResponseCode(response, dataService.getCommonListeners(), NoAccessRightsDialog.AccessRight.SET_COMPONENT_STATE, DataServiceUtils.RhapsodyService.COMPONENT_SERVICE);
	}

}
