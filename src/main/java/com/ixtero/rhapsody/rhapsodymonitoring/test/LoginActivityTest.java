package com.ixtero.rhapsody.rhapsodymonitoring.test;

import android.test.ActivityInstrumentationTestCase2;
import android.test.UiThreadTest;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.LoginActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

public class LoginActivityTest extends  ActivityInstrumentationTestCase2<LoginActivity> {

    private TextView usernameField;
    private TextView passwordField;
    private Button loginButton;
    private ProgressBar spinner;

    private LoginActivity activity;
    private DataService ds;

    public LoginActivityTest(){
        super(LoginActivity.class);
    }

    @Override
    public void setUp() throws Exception{
        super.setUp();
        // This must run before the first getActivity call; the touch mode setting only applies to
        // an activity launched after it.
        setActivityInitialTouchMode(false);
        activity = (LoginActivity) getActivity();
        ds = activity.dataService;
        ds.clearPersistenceStore();
        // Clearing alone is not enough: the launched activity may already have read the old
        // values, so it is finished here and relaunched below to start from an empty store.
        tearDown();
        // The activity was finished above, so this launches a fresh one, and the field and data
        // service references must be taken again from it.
        activity = (LoginActivity) getActivity();
        ds = activity.dataService;
        usernameField = (TextView) activity.findViewById(R.id.username);
        passwordField = (TextView) activity.findViewById(R.id.password);
        loginButton = (Button) activity.findViewById(R.id.login);
    }

    @Override
    public void tearDown() throws Exception {
        // Clearing here, before the activity is finished, keeps stored values from leaking into
        // the next test.
        ds.clearPersistenceStore();
        super.tearDown();
    }

    public void testInitialSetup(){
        //username and password fields should be blank
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        // StringUtils.equals is null-safe, so a null text fails the assertion instead of throwing.
        assertTrue("Failed, expected '' but got '"+username+"'.", StringUtils.equals("", username));
        assertTrue("Failed, expected '' but got '"+password+"'.", StringUtils.equals("", password));

        //Login and Set up buttons should be enabled
        assertTrue( ((Button) activity.findViewById(R.id.login)).isEnabled());
        assertTrue( ((Button) activity.findViewById(R.id.set_up_server)).isEnabled());

        //Spinner should not be visible
        assertTrue( spinner.getVisibility() == View.INVISIBLE);
    }

    /**
     * This relies on setUp having cleared the store; a key that was never saved comes back as
     * null.
     */
    public void testRetrieveUsernameWhenNotStored(){
        //execute
        String username = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertNull(username);
    }

    public void testStoreAndRetrieveUsername(){
        //expected
        String expected = "bob";

        //setUp, execute
        ds.getLoginDataService().saveUsername(expected);
        // saveUsername writes under the USERNAME key, so it can be read back through the generic
        // string lookup.
        String returned = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertTrue(StringUtils.equals(expected, returned));
    }

    public void testRetrieveLastStroedUsername(){
        //expected
        String expected = "anna";

        //setUp, execute
        ds.getLoginDataService().saveUsername("bob");
        // A second save under the same key replaces the first, so only "anna" is expected.
        ds.getLoginDataService().saveUsername(expected);
        String returned = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.USERNAME);

        //assert
        Assert.assertTrue( StringUtils.equals( expected, returned ) );
    }

    public void testRetrieveEngineInfoWhenNotStored() {
        //execute
        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertNull(url);
        Assert.assertNull(port);
    }

    public void testStoreAndRetrieveEngineInfo(){
        //expected
        String expectedUrl = "hostname";
        String expectedPort = "1234";

        //setup, execute
        ds.getLoginDataService().saveServerCredentials(expectedUrl, expectedPort);

        // saveServerCredentials stores the host under ENGINEURL and the port, as a string, under
        // PORT.
        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertTrue( StringUtils.equals(expectedUrl, url) );
        Assert.assertTrue( StringUtils.equals(expectedPort, port) );
    }

    public void testRetrieveLastStroedEngineInfo(){
        //expected
        String expectedUrl = "hostname2";
        String expectedPort = "1235";

        //setup, execute
        ds.getLoginDataService().saveServerCredentials("hostname1", "1234");
        ds.getLoginDataService().saveServerCredentials(expectedUrl, expectedPort);

        String url = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        String port = ds.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);

        //assert
        Assert.assertTrue(StringUtils.equals(expectedUrl, url) );
        Assert.assertTrue( StringUtils.equals(expectedPort, port) );
    }

    /**
     * Runs on the UI thread because it changes views directly and calls the activity's failure
     * handler.
     */
    @UiThreadTest
    public void testLoginFailed(){

    	//Enter bogus input
    	usernameField.setText("admin");
    	passwordField.setText("password");
    	
    	//set UI State to pre-login fired
    	loginButton.setEnabled(false);
    	spinner.setVisibility(View.VISIBLE);
    	
    	//call unableToConnect
    	activity.unableToConnect("unknown");
    	
    	//Assert the username is kept and the password is cleared
    	assertTrue( StringUtils.equals("admin", usernameField.getText().toString()));
    	assertTrue( StringUtils.equals("" , passwordField.getText().toString()));
    	
    	//Assert the login button is enabled again and the spinner is hidden
    	assertTrue(loginButton.isEnabled());
    	assertTrue(spinner.getVisibility() == View.INVISIBLE);
    }
}
