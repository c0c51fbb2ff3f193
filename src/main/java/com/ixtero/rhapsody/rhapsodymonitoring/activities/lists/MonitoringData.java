/*
 * Row model for MonitoringAdapter; the display number is the only mutable field, so a count can be
 * updated in place, including the adapter's sentinel values -2 and -1.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public class MonitoringData {

	private final int imageId;
	private final int dispalyTitleId;
	private int displayNumber;
	
	public MonitoringData(final int imageId, final int dispalyTitle,
			final int displayNumber) {
		this.imageId = imageId;
		dispalyTitleId = dispalyTitle;
		this.displayNumber = displayNumber;
	}

	public int getImageId() {
		return imageId;
	}

	public int getDispalyTitleId() {
		return dispalyTitleId;
	}

	public int getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(final int displayNumber) {
		this.displayNumber = displayNumber;
	}
}
