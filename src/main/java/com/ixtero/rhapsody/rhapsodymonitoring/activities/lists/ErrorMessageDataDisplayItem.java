/*
 * Marker type letting error message rows and show-more rows share one adapter.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public interface ErrorMessageDataDisplayItem {
}
