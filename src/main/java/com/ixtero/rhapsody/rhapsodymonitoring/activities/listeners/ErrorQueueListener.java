package com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.SearchResult;

import java.util.List;

/**
 * Listen for new messages in the errorqueue
 */
public interface ErrorQueueListener {

    /**
     * Once the initial error queue count has been retrieved
     */
    void errorQueueCountInitialized();

    /**
     * Once the current error queue count has been updated
     * @param newErrorQueueCount new error queue count
     */
    void errorQueueCountUpdated(int newErrorQueueCount);

    /**
     * Once new background error queue messages has arrived
     */
    void newBackgroundErrorQueueMessages();

    /**
     * Once new error queue messages has been retrieved
     * @param newResults new error queue messages
     * @param isMore whether the search has more messages to fetch
     */
    void errorQueueMessagesUpdated(List<SearchResult> newResults, boolean isMore);

    /**
     * If the result set has expired
     */
    void resultSetExpired();

}
