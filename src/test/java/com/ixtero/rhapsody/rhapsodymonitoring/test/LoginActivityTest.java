/*
 * Robolectric tests for the login screen and the data it persists. Before each test, setUp builds
 * a LoginActivity only to reach its DataService, clears the persistent store, destroys that
 * activity and builds a second one, so each test starts with nothing stored. The tests check that
 * the form starts blank, that a username or server URL and port saved through the login data
 * service reads back by key (null when absent, the latest save when repeated) and that the
 * connection-failure dialog resets the form. The controller and ds fields always belong to the
 * current activity, which tearDown relies on.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.AppTestSupport;
import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private TextView usernameField;
    private TextView passwordField;
    private Button loginButton;

    private LoginActivity activity;
    private DataService ds;
    private ActivityController<LoginActivity> controller;

    private LoginActivity getActivity() {
        // setup() drives the activity through its create and resume lifecycle; the controller is
        // kept in a field so tearDown can pause, stop and destroy this same instance.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    @Before
    public void setUp() throws Exception{
        AppTestSupport.resetApp();
        // This first activity is built only to reach its DataService; the calls below clear the
        // store and destroy it before the activity under test is created.
        activity = (LoginActivity) getActivity();
        ds = activity.dataService;
        ds.clearPersistenceStore();
        tearDown();
        // Rebuilding overwrites controller, so the @After tearDown later destroys this second
        // activity rather than the first.
        activity = (LoginActivity) getActivity();
        ds = activity.dataService;
        // Views are looked up only now, on the second activity, because the first one has been
        // destroyed.
        usernameField = (TextView) activity.findViewById(R.id.username);
        passwordField = (TextView) activity.findViewById(R.id.password);
        loginButton = (Button) activity.findViewById(R.id.login);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing before destroying keeps values saved by one test from being read by the next.
        ds.clearPersistenceStore();
        controller.pause().stop().destroy();
    }

    @Test
    public void testInitialSetup(){
        //username and password fields should be blank
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        assertTrue("Failed, expected '' but got '"+username+"'.", StringUtils.equals("", username));
        assertTrue("Failed, expected '' but got '"+password+"'.", StringUtils.equals("", password));

        //Login and Set up buttons should be enabled
        assertTrue( ((Button) activity.findViewById(R.id.login)).isEnabled());
        assertTrue( ((Button) activity.findViewById(R.id.set_up_server)).isEnabled());
    }

    @Test
    public void testRetrieveUsernameWhenNotStored(){
        //execute
        String username = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertNull(username);
    }

    @Test
    public void testStoreAndRetrieveUsername(){
        //expected
        String expected = "bob";

        //setUp, execute
        ds.getLoginDataService().saveUsername(expected);
        // Saving goes through the login data service and reading through DataService by key, so
        // this checks that both use the USERNAME key.
        String returned = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertTrue(StringUtils.equals(expected, returned));
    }

    @Test
    public void testRetrieveLastStroedUsername(){
        //expected
        String expected = "anna";

        //setUp, execute
        ds.getLoginDataService().saveUsername("bob");
        // The second save replaces the first: "anna" must come back, not "bob".
        ds.getLoginDataService().saveUsername(expected);
        String returned = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertTrue( StringUtils.equals( expected, returned ) );
    }

    @Test
    public void testRetrieveEngineInfoWhenNotStored() {
        //execute
        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        // The store was cleared in setUp, so neither key exists and each read must give null.
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertNull(url);
        Assert.assertNull(port);
    }

    @Test
    public void testStoreAndRetrieveEngineInfo(){
        //expected
        String expectedUrl = "hostname";
        String expectedPort = "1234";

        //setup, execute
        ds.getLoginDataService().saveServerCredentials(expectedUrl, expectedPort);

        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertTrue( StringUtils.equals(expectedUrl, url) );
        Assert.assertTrue( StringUtils.equals(expectedPort, port) );
    }

    @Test
    public void testRetrieveLastStroedEngineInfo(){
        //expected
        String expectedUrl = "hostname2";
        String expectedPort = "1235";

        //setup, execute
        ds.getLoginDataService().saveServerCredentials("hostname1", "1234");
        // Both values are overwritten together: the second pair, "hostname2" and "1235", must come
        // back.
        ds.getLoginDataService().saveServerCredentials(expectedUrl, expectedPort);

        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertTrue(StringUtils.equals(expectedUrl, url) );
        Assert.assertTrue( StringUtils.equals(expectedPort, port) );
    }

    @Test
    public void testLoginFailed(){

    	//Enter bogus input
    	usernameField.setText("admin");
    	passwordField.setText("password");
    	
    	//set UI State to pre-login fired
    	loginButton.setEnabled(false);
    	
    	//call unableToConnect, and confirm the dialog it shows, whose OK resets the form
    	activity.unableToConnect("unknown");
    	// Running the main looper's pending tasks lets the dialog appear before shownDialog is
    	// asked for it.
    	shadowOf(Looper.getMainLooper()).idle();
    	((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    	// Idles again so the work triggered by the OK click finishes before the form is checked.
    	shadowOf(Looper.getMainLooper()).idle();
    	
    	//Assert the username is kept and the password is cleared
    	assertTrue( StringUtils.equals("admin", usernameField.getText().toString()));
    	assertTrue( StringUtils.equals("" , passwordField.getText().toString()));
    	
    	//Assert the login button is enabled again
    	assertTrue(loginButton.isEnabled());
    }
}
