/*
 * Immutable state for the error list's control row; ErrorMessageAdapter checks showProgressBar
 * before showMore, so a true progress flag hides the prompt and count whatever showMore holds.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.lists;

public class ErrorMessageShowMoreData implements ErrorMessageDataDisplayItem {

    private final boolean showMore;
    private final int shownCount;
    private final boolean showProgressBar;

    public ErrorMessageShowMoreData(final boolean showMore, final int shownCount, final boolean showProgressBar) {
        this.showMore = showMore;
        this.shownCount = shownCount;
        this.showProgressBar = showProgressBar;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public int getShownCount() {
        return shownCount;
    }

    public boolean isShowProgressBar() {
        return showProgressBar;
    }
}
