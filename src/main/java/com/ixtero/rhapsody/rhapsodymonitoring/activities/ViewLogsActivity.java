/*
 * Shows the text that AppLog.getLogs returns in a scrolling text view, with an options menu to
 * refresh or clear it. onCreate loads the text once, and both menu actions run showLogs again.
 * Clearing calls AppLog.clearLogs first, so the view shows what remains afterwards. showLogs posts
 * the scroll to the bottom instead of doing it at once.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

/**
 * Shows the app's log text, opened from the logging settings. The options menu refreshes the text
 * or clears the logs.
 */
public class ViewLogsActivity extends Activity {

	/**
	 * Item ids start at Menu.FIRST; onOptionsItemSelected matches on these two, and any other id
	 * goes to the superclass.
	 */
	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_CLEAR = Menu.FIRST + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_logs);
		setTitle(R.string.view_logs_title);
		showLogs();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reported on every start, so returning to the screen counts again, not only its creation.
		AppGoogleAnalytics.activityStart("ViewLogs");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_logs_refresh);
		menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.menu_logs_clear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CLEAR:
				// Cleared before showLogs, so the reloaded text already reflects the cleared logs.
				AppLog.clearLogs();
				showLogs();
				return true;
			case MENU_REFRESH:
				showLogs();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Newest lines are at the end, so the view scrolls to the bottom.
	 */
	private void showLogs() {
		((TextView) findViewById(R.id.logs_text)).setText(AppLog.getLogs());
		// The scroll is posted rather than run directly, so it runs after the view has been laid
		// out with the new text; scrolling at once could stop at the old bottom.
		final ScrollView scroller = (ScrollView) findViewById(R.id.SCROLLER_ID);
		scroller.post(new Runnable() {
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
}
