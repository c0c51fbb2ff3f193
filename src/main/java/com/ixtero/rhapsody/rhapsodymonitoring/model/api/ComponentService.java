/*
 * Declares component state operations. getComponentState and setComponentState only send requests,
 * and the matching responses are handed to processComponentStateRetrival and
 * processSetComponentState, which report results to registered ComponentInfoListeners. The
 * component type passed with a retrieval response is forwarded to listeners alongside the parsed
 * state.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.api;

import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ComponentInfoListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask;
import com.sun.jersey.api.client.ClientResponse;

public interface ComponentService {
	public void registerComponentInfoListener(ComponentInfoListener listener);

	public void unregeisterComponentInfoListener(ComponentInfoListener listener);

	public void getComponentState(int componentId);

	public void setComponentState(int componentId, RetrieveComponentStateAsynTask.ComponentType componentType, SetComponentStateAsynTask.ComponentAction action);

	public void processComponentStateRetrival(ClientResponse result, RetrieveComponentStateAsynTask.ComponentType componentType, final int componentId);

	public void processSetComponentState(ClientResponse result);
}
