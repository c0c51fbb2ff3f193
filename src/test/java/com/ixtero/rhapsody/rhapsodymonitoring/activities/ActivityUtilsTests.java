/*
 * Robolectric unit tests for ActivityUtils.getAlertIcon, run against the Android runtime so the R
 * drawable ids resolve. Each test builds MockAlert instances with a set severity and state and
 * compares the returned drawable id: 0 for a null alert, the severity's own icon for an alert that
 * is not dismissed, and the grey icon for each user-dismissed one.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert.State;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData.Severity;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.MockAlert;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTests {

	/**
	 * The app starts its log when its data service starts; these tests use no data service.
	 */
	@Before
	public void setUp() {
		// getAlertIcon logs an error for a null alert, so the log must be initialized before that
		// test runs.
		AppLog.initialize(RuntimeEnvironment.getApplication());
	}
	
	@Test
	public void testGetAlertIconNullAlert() {
		ActivityUtils util = new ActivityUtils();
		// A null alert takes the logging branch and returns the initial icon value 0.
		assertEquals(0, util.getAlertIcon(null));
	}

	@Test
	public void testGetAlertIconReturnsCorrectAlarmWhenNotUserDismissed() {
		ActivityUtils util = new ActivityUtils();
		// The state is never set on these alerts, so the test relies on MockAlert's default state
		// not being USER_DISMISSED.
		MockAlert alarmAlert = new MockAlert();
		alarmAlert.setSeverity(Severity.ALARM);
		MockAlert escalatedAlert = new MockAlert();
		escalatedAlert.setSeverity(Severity.ESCALATION);
		MockAlert unknownSeverityAlert = new MockAlert();
		unknownSeverityAlert.setSeverity(Severity.NONE);
		MockAlert warningAlert = new MockAlert();
		warningAlert.setSeverity(Severity.WARNING);
		assertEquals(R.drawable.alarm, util.getAlertIcon(alarmAlert));
		assertEquals(R.drawable.escalation, util.getAlertIcon(escalatedAlert));
		// NONE maps to the grey icon even when the alert is not dismissed.
		assertEquals(R.drawable.alarm_grey, util.getAlertIcon(unknownSeverityAlert));
		assertEquals(R.drawable.warning, util.getAlertIcon(warningAlert));
	}

	@Test
	public void testGetAlertIconReturnsGreyAlertWhenUserDismissed() {
		ActivityUtils util = new ActivityUtils();
		MockAlert alarmAlert = new MockAlert();
		alarmAlert.setSeverity(Severity.ALARM);
		// The same four severities, now dismissed, show that the state overrides the severity in
		// every case.
		alarmAlert.setState(State.USER_DISMISSED);
		MockAlert escalatedAlert = new MockAlert();
		escalatedAlert.setSeverity(Severity.ESCALATION);
		escalatedAlert.setState(State.USER_DISMISSED);
		MockAlert unknownSeverityAlert = new MockAlert();
		unknownSeverityAlert.setSeverity(Severity.NONE);
		unknownSeverityAlert.setState(State.USER_DISMISSED);
		MockAlert warningAlert = new MockAlert();
		warningAlert.setSeverity(Severity.WARNING);
		warningAlert.setState(State.USER_DISMISSED);
		assertEquals(R.drawable.alarm_grey, util.getAlertIcon(alarmAlert));
		assertEquals(R.drawable.alarm_grey, util.getAlertIcon(escalatedAlert));
		assertEquals(R.drawable.alarm_grey, util.getAlertIcon(unknownSeverityAlert));
		assertEquals(R.drawable.alarm_grey, util.getAlertIcon(warningAlert));
	}
}
