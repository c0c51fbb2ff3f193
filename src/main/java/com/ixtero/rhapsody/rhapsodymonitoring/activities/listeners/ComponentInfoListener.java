package com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;

/**
 * Callbacks for one component's state. If the server cannot process the component,
 * internalErrorWhileProcessingComponent is called instead of either state callback.
 */
public interface ComponentInfoListener {

    /**
     * Once a new component state has been retrieved
     * @param componentType type of the component
     * @param componentState retrieved state of the component
     */
    void componentStateRetrived(RetrieveComponentStateAsynTask.ComponentType componentType,
                                RetrieveComponentStateAsynTask.ComponentState componentState);

    /**
     * Once a component state has been changed
     * @param success whether the engine made the change
     */
    void componentStateChanged(Boolean success);

    /**
     * Once there is an error from the server indicating that the component state could not be retrieved
     */
    void internalErrorWhileProcessingComponent();

}
