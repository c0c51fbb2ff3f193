/*
 * Feeds checkForErrorResponseCode hand-built Jersey responses and records every call it makes on a
 * CommonListener proxy, so each status can be matched to the single callback it triggers, or to
 * none. The second test writes every offered period into the settings, reads each back in
 * milliseconds, and then checks the values used when a setting is not offered or not set.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.model.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog.AccessRight;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.CommonListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.ReadErrorResponseEntityTask;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceUtils.RhapsodyService;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the services sort out the engine's answers, and how they read the timing settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceUtilsTest {

    /**
     * One entry per listener call: the method name, followed by its arguments in Arrays.toString
     * form when there are any.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * A dynamic proxy implements every CommonListener method at once and records each call instead
     * of acting on it.
     */
    private final CommonListener listener = (CommonListener) Proxy.newProxyInstance(CommonListener.class.getClassLoader(),
            new Class<?>[] {CommonListener.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }
            });

    private boolean check(int status, String body, RhapsodyService service) {
        heard.clear();
        // Status 0 makes check pass null instead of a response, which the checker reports as
        // connectionTimeout.
        ClientResponse response = status == 0 ? null : new ClientResponse(status, new InBoundHeaders(),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), null);
        // Always the ERRORQUEUELIST right, which a 403 reports back as
        // noAccessRights[ERRORQUEUELIST].
        return DataServiceUtils.checkForErrorResponseCode(response, Collections.singletonList(listener), AccessRight.ERRORQUEUELIST, service);
    }

    @Test
    public void sortsOutTheEnginesErrorAnswers() {
        String page = "<html>\n\t<body>\n\t\t\t\t<div class=\"error-notification\">\n\n\t\t\t\t\tThe engine is busy.\n\t\t\t\t</div>\n";

        // true means the checker handled the answer itself and told the listener.
        assertTrue(check(0, "", RhapsodyService.ALERTS_SERVICE));
        assertEquals(Arrays.asList("connectionTimeout"), heard);
        assertTrue(check(401, "", RhapsodyService.ALERTS_SERVICE));
        assertEquals(Arrays.asList("unauthorised"), heard);
        assertTrue(check(403, "", RhapsodyService.ERRORQUEUE_SERVICE));
        assertEquals(Arrays.asList("noAccessRights[ERRORQUEUELIST]"), heard);
        assertTrue(check(429, "", RhapsodyService.ALERTS_SERVICE));
        assertEquals(Arrays.asList("tooManyRequests"), heard);
        // The message is the text inside the error-notification div, with the surrounding tabs and
        // newlines trimmed.
        assertTrue(check(500, page, RhapsodyService.ERRORQUEUE_SERVICE));
        assertEquals(Arrays.asList("serverError[The engine is busy.]"), heard);
        // A notification with no message after it, at the end of the page
        assertEquals(null, new ReadErrorResponseEntityTask() {
            String read(String body) {
                return doInBackground(new ClientResponse(500, new InBoundHeaders(),
                        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), null));
            }
        }.read("<html>\n\t\t\t\t<div class=\"error-notification\">\n\n"));
        assertTrue(check(503, "Unavailable", RhapsodyService.ALERTS_SERVICE));
        // A body without the notification still gives serverError, but with a null message.
        assertEquals(Arrays.asList("serverError[null]"), heard);

        // The component service tells its own listeners about a 500
        assertTrue(check(500, page, RhapsodyService.COMPONENT_SERVICE));
        assertEquals(Collections.emptyList(), heard);
        // Left to the caller: success, and a result set that no longer exists
        assertFalse(check(200, "", RhapsodyService.ALERTS_SERVICE));
        assertFalse(check(404, "", RhapsodyService.ERRORQUEUE_SERVICE));
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void readsEveryOfferedPeriodAndFallsBackToTheDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // The option lists come from resources, so each expected list needs one value per offered
        // option, in array order.
        String[] updates = app.getResources().getStringArray(R.array.automatic_update_period_options);
        String[] timeouts = app.getResources().getStringArray(R.array.inactivity_period_options);
        List<Integer> updateMillis = new ArrayList<Integer>();
        List<Integer> timeoutMillis = new ArrayList<Integer>();
        for (String update : updates) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingsAutoPref", update).commit();
            updateMillis.add(DataServiceUtils.parseAutoUpdateSetting(app));
        }
        for (String timeout : timeouts) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingsInactivePref", timeout).commit();
            timeoutMillis.add(DataServiceUtils.parseInactivitySetting(app));
        }
        // For example the first update option gives 30000 ms and the first inactivity option
        // 900000 ms.
        assertEquals(Arrays.asList(30000, 60000, 120000, 300000, 600000), updateMillis);
        assertEquals(Arrays.asList(900000, 1800000, 3600000, 7200000, 21600000, 43200000), timeoutMillis);

        // A value that is not offered gives the update default rather than 180000 or an error, and
        // the removed inactivity key gives its own default. The last lines show that these
        // defaults are the second update option and the first inactivity option.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingsAutoPref", "3 Minutes")
                .remove("settingsInactivePref").commit();
        assertEquals(60000, DataServiceUtils.parseAutoUpdateSetting(app));
        assertEquals(900000, DataServiceUtils.parseInactivitySetting(app));
        assertEquals(app.getString(R.string.settings_auto_update_default), updates[1]);
        assertEquals(app.getString(R.string.settings_inactive_default), timeouts[0]);
    }
}
