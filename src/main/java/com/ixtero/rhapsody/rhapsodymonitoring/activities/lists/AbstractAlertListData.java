/*
 * Marker interface implemented by alert rows, empty-list messages and section headers.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public interface AbstractAlertListData {
}
