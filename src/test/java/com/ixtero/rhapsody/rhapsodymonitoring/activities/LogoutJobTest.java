/*
 * Covers logging out from the tab screen's menu, followed by a second login of the same user. The
 * test logs in, waits until the tabs' first calls are done and then starts recording the REST
 * client's traffic through a filter added to it. It taps Logout and waits for the DELETE answered
 * with 204. After that the tabs must be finishing, the service logged out and the login form
 * reset. The second login must reach TabActivity without any dialog, because the certificate the
 * user trusted the first time is still trusted.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import static com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.spi.RestClient;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 5, logout from the tabs' menu, and the login of a known user that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    /**
     * Self-signed engine, so the first login passes the trust dialog and the second must not.
     */
    private AppTestSupport.Engine engine;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        engine = AppTestSupport.Engine.start("selfsigned");
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
    }

    @Test
    public void logoutFromTheMenuThenAKnownUserLogsInStraightToTheTabs() throws Exception {
        ActivityController<LoginActivity> login = AppTestSupport.launchWithEngine(engine);
        ActivityController<TabActivity> tabs = AppTestSupport.logIn(login, "admin", "password");
        // Stopped as it would be under the tab screen, so that it can be restarted after the
        // logout.
        login.pause().stop();
        // The user logs out once the tabs have loaded (the error queue's first search included)
        waitForTabsLoaded();
        // Recording starts only now, so the tabs' first calls are not in the list.
        final List<String> calls = recordCalls();

        shadowOf(tabs.get()).clickMenuItem(R.id.menu_logout);
        waitUntil("the logout's DELETE", new Callable<Boolean>() {
            public Boolean call() {
                // The logout's request is a DELETE answered with 204.
                return calls.contains("DELETE 204");
            }
        });
        assertTrue(tabs.get().isFinishing());
        assertFalse(DataServiceImpl.getInstance().getLoginDataService().isLoggedIn());
        // The login screen comes back through restart, as after the tab screen finishes.
        login.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFormReset(login.get(), "admin");

        // Known user, trusted certificate: no dialog on the way to the tabs
        AppTestSupport.tapLogin(login.get(), "admin", "password");
        // The second login is done once the login screen has started an activity.
        waitUntil("the tabs", new Callable<Boolean>() {
            public Boolean call() {
                return !startedNothing(login);
            }
        });
        // No dialog shows, so the trust given at the first login is still in place.
        assertEquals(null, AppTestSupport.shownDialog());
        // Checks that the started activity is TabActivity.
        AppTestSupport.startedActivity(login.get(), TabActivity.class);
    }

    /** Records "METHOD status" of each call the app's current REST client makes from now on. */
    private static List<String> recordCalls() throws Exception {
        // Reads the request service's private client field, because the REST client is reachable
        // no other way. Only calls made after this point are recorded.
        Object requests = DataServiceImpl.getInstance().getRequestService();
        Field field = requests.getClass().getDeclaredField("client");
        field.setAccessible(true);
        // Requests answer on other threads while the test thread reads, so the list is a
        // copy-on-write list.
        final List<String> calls = new CopyOnWriteArrayList<String>();
        ((RestClient) field.get(requests)).getClient().addFilter(new ClientFilter() {
            public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
                // Passes the request on down the filter chain and records the method and status
                // only after the response has come back.
                ClientResponse response = getNext().handle(request);
                calls.add(request.getMethod() + " " + response.getStatus());
                return response;
            }
        });
        return calls;
    }
}
