/*
 * Runs the login screen. On creation and on each later resume it compares a hash of the bundled
 * eula.txt text with the stored acceptance, then shows the license, welcome or security dialogs,
 * fills in the stored server details, and either waits for the login button or opens the tabbed
 * screen. Login has two stages through the login data service. First a server-trust check reports
 * back through listener callbacks, then the real login reuses credentials kept in fields. Most
 * failures show a non-cancelable dialog whose click handler resets the form. Launch URIs naming an
 * action and host:port either pass their action to the tabs or ask to switch servers. A background
 * thread logs out a first-time user who leaves the security reminder open too long.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateCAToSSDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateExpiredDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateInvalidDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateSSToCADialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateTrustDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ChangeServerConfirmation;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CommonDialogListeners;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.LicenseAgreementDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.MissingCertificateDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoNetworkDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.SecurityConfermation;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ServerErrorDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.SslProtocolErrorDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.TimeoutDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.TooManyRequestsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.UnableToLoginDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.UnauthorisedDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.UnknownHostDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.WelcomeMessageDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.LoginListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.TabActivity;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateX500PrincipalHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DataHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl.StoredStringKeys;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * Every login and dialog callback lands on this one instance and works on the shared fields below.
 * Certificate handlers that may be reached off the UI thread reset the form through
 * runResetLoginOnUIThread.
 */
public class LoginActivity extends FragmentActivity implements LoginListener, MissingCertificateDialog.NoCertificateDialogListener, UnableToLoginDialog.UnableToLoginDialogListener,
		CommonDialogListeners, UnknownHostDialog.UnknownHostDialogListener, SecurityConfermation.SecurityConfermationDialogListener, ChangeServerConfirmation.ChangeServerConfirmationDialogListener,
		SslProtocolErrorDialog.SslProtocolErrorListener, WelcomeMessageDialog.WelcomeMessageDialogListener, LicenseAgreementDialog.LicenseAgreementDialogListener, CertificateTrustDialog.CertificateTrustDialogListener, CertificateExpiredDialog.CertificateExpiredDialogListener,
        CertificateSSToCADialog.CertificateSSToCADialogListener, CertificateCAToSSDialog.CertificateCAToSSDialogClickListener, CertificateInvalidDialog.CertificateInvalidDialogClickListener

{
	/**
	 * Assigned first in onCreate, and almost every later method dereferences it, so nothing here
	 * may run before onCreate.
	 */
	public DataService dataService;

	private TextView usernameTextView;
	private TextView passwordTextview;
	private Button loginButton;
	/**
	 * Comes from the starting intent or from onNewIntent. clearLaunchData, a cancelled server
	 * change or a declined license set it back to null.
	 */
	private Uri launchUri;
	/**
	 * Holds the first path segment of the launch URI. When it is null, startTabActivity adds no
	 * launch extras.
	 */
	private String launchAction;
	/**
	 * This and the port come from splitting the second path segment on ':'. clearLaunchData leaves
	 * both untouched, so the change-server confirmation can still pass them to the login service.
	 */
	private String launchEngineUrl;
	private String launchEnginePort;
	/**
	 * Holds the raw encoded query of the launch URI and is forwarded to the tabs without parsing.
	 */
	private String launchAlertId;
	private BroadcastReceiver broadcastReciever;
	/**
	 * Created once in sslHandshakeException and reused, with fresh arguments set before each show.
	 */
	private DialogFragment trustServerDialog;
	/**
	 * This is a plain Dialog rather than a fragment, so its buttons are wired by hand in
	 * certificateChangedFromSSToNewSS.
	 */
	private Dialog certificateSSToNewSSDialog;
    private DialogFragment certificateExpiredDialog;
	/**
	 * Set on each login press. The trust, certificate-accept and proceed callbacks pass these to
	 * the second-stage startLogin.
	 */
	private String usernameToTrustServer;
	private String passwordToTrustServer;
	private DialogFragment licenseAgreementDialog;
	/**
	 * Hash of the bundled license text. Acceptance stores it, so any change to the text asks the
	 * user again. It stays null if the asset cannot be read.
	 */
	private String eulaHashCode;
	private DialogFragment welcomeMessageDialog;
	private RelativeLayout connectionDescription;
	/**
	 * Set when the user confirms a server change from a link. setUpServer passes it to settings
	 * once and then clears it.
	 */
	private boolean launchServerDetails = false;
	/**
	 * These three flags stop a dialog being shown twice. onResume resets the welcome and license
	 * flags.
	 */
	private boolean welcomeMessageShown = false;
	private boolean licenseAgreementShown = false;
	private boolean securityReminderShown = false;
	/**
	 * Stops the onResume that directly follows onCreate from running handleLaunch a second time.
	 * That onResume clears it, so later resumes do run handleLaunch.
	 */
	private boolean isLaunchHandledOnCreate = false;
	private DialogFragment securityConfirmationDialog;
	/**
	 * When false, the next logout broadcast keeps the launch data, and handleLogout then sets this
	 * back to true.
	 */
	private boolean clearLaunchDetailsOnLogout = true;
	/**
	 * Set by an inactivity logout so that onResume calls logout again while the user is still
	 * logged out. loginSuccess clears it.
	 */
	private boolean handleLogoutOnResume = false;
	/**
	 * Milliseconds, because the watcher subtracts it from Calendar.getTimeInMillis.
	 */
	private int timeoutPeriod;
	/**
	 * Written on the UI thread and read by the watcher thread, hence volatile.
	 */
	private volatile Date lastUserActivity;
	/**
	 * Non-null while a watcher exists. Every path that stops the watcher interrupts it and nulls
	 * this, so showSecurityReminder can start a new one.
	 */
	private Thread timeoutThread;
    /**
     * Holds the untrusted chain from the last handshake and the stored certificate per host, which
     * the certificate dialogs display.
     */
    private KeyStoreManager keyStoreManager;
    private DialogFragment certificateSelfSignedToCADialog;
    private DialogFragment certificateCAToSelfSignedDialog;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Analytics is set up before anything else, so the onStart that follows can report the
		// screen.
		AppGoogleAnalytics.setup(this);


		// Both services must exist before handleLaunch, which reads stored strings and login
		// state.
		dataService = DataServiceImpl.getInstance(this);
        keyStoreManager = dataService.getRequestService().getKeyStoreManager();

		// Stores the UI Widgets to variables
		this.usernameTextView = (TextView) this.findViewById(R.id.username);
		// The widgets must be bound before handleLaunch, because populateServerDetails writes into
		// them.
		this.passwordTextview = (TextView) this.findViewById(R.id.password);
		this.loginButton = (Button) this.findViewById(R.id.login);
		this.connectionDescription = (RelativeLayout) this.findViewById(R.id.login_connect_to);

		// Null when the activity was started without a URI, for example from the launcher.
		launchUri = getIntent().getData();

		// Runs here once. The onResume that follows skips it because of isLaunchHandledOnCreate.
		handleLaunch();

		isLaunchHandledOnCreate = true;

		// Create a 'listener' for when the user logs out elsewhere
		IntentFilter filter = new IntentFilter();
		// Registered in onCreate and removed in onDestroy, so logouts from other screens are heard
		// even while this screen is stopped.
		filter.addAction(AbstractActivity.LOGOUT_ACTION);

		broadcastReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on each logout broadcast.
				handleLogout();
			}
		};

		// Listen for logout events
		registerReceiver(broadcastReciever, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance gets new links here. The onResume that always follows reruns launch
		// handling with the new data.
		launchUri = intent.getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The security reminder's inactivity watcher ends with this screen
		if (timeoutThread != null)
			timeoutThread.interrupt();
		// Unregistering throws if the receiver is not registered, so the exception is swallowed.
		try {
			unregisterReceiver(broadcastReciever);
		} catch (Exception ex) {
			// ignore broadcast reciever not registered exception
		}
	}

	/**
	 * Clears the launch data unless a server change asked to keep it for exactly one logout. It
	 * then resets the license flag so the next handleLaunch may show the agreement again.
	 */
	private void handleLogout() {

		if (clearLaunchDetailsOnLogout)
			clearLaunchData();
		else
			clearLaunchDetailsOnLogout = true;

		licenseAgreementShown = false;

	}

	/**
	 * Chooses what the screen shows. An unaccepted license blocks everything else. Once it is
	 * accepted, the steps are the welcome or form setup, then a logged-in user goes to the
	 * reminder, the link, or the tabs, while a logged-out user only has a pending link processed.
	 */
	private void handleLaunch() {

		AssetManager assetManager = getResources().getAssets();
        String inputAsString = null;
		try {
			// If the asset cannot be opened, the text and hash both stay null. The license dialog
			// would then get null text, and a stored hash can never match.
			InputStream is = assetManager.open("eula.txt");

			if (is != null) {
                inputAsString = DataHelper.getTextFromInputStream(is);
                eulaHashCode = DataHelper.getHashCodeForString(inputAsString);
			}

		} catch (IOException e) {
			AppLog.e("IO exception, could not find eula.txt file in assets folder", e);
		}

		String storedLicenseAgreementHashCode = dataService.retrieveStoredString(StoredStringKeys.LICENSE_AGREEMENT_PREFS_NAME);

        Boolean isUserAcceptedEULA = false;
        // Acceptance counts only if the stored hash equals the current one. An empty store or
        // changed license text both lead to the agreement.
        if (storedLicenseAgreementHashCode != null && storedLicenseAgreementHashCode.equals(eulaHashCode))
        {
            isUserAcceptedEULA = true;
        }

		if (isUserAcceptedEULA)
		{
			// A license dialog still attached from before acceptance is closed here.
			if (licenseAgreementDialog != null && (licenseAgreementDialog.isAdded() || licenseAgreementDialog.isVisible())) {
				licenseAgreementDialog.dismiss();
				licenseAgreementShown = false;
			}

			// handleWelcomeMessage only decides between the welcome dialog and showing the form.
			// The stored values are filled in by the next call.
			handleWelcomeMessage();
			// Populate the variable with the last values entered by the user
			populateServerDetails();

			// If already logged in
			if (dataService != null && dataService.getLoginDataService().isLoggedIn()) {

				// Reads the stored username that populateServerDetails has just written into the
				// field.
				String username = usernameTextView.getText().toString();
				if (dataService.getLoginDataService().isUsersFirstLogin(username))
				{
					AppLog.v("New user logged in.");
					showSecurityReminder();
				}
				else
				{
					// For a known user, a pending link is handled before anything else. Otherwise
					// saved read alerts are loaded before opening the tabs.
					if (launchUri != null) {
						processLaunchData();

					} else {
						dataService.getAlertDataService().loadReadAlerts();
						startTabActivity();
					}
				}
			} else {

				// While logged out, only a pending link is processed. Otherwise the form simply
				// waits for the user.
				if (launchUri != null) {
					processLaunchData();
				}

			}
		}
		else
		{

			// Built only once, with the text read at that time.
			if (licenseAgreementDialog == null) {
                licenseAgreementDialog = new LicenseAgreementDialog(inputAsString);
				// Set cancelable to false
				licenseAgreementDialog.setCancelable(false);
			}

			// Shows the dialog only if it is not attached, not visible and not already shown since
			// the last resume. This stops repeat resumes from stacking it.
			if (!licenseAgreementDialog.isAdded() && !licenseAgreementDialog.isVisible() && !licenseAgreementShown) {
				licenseAgreementDialog.show(getSupportFragmentManager(), "licenseAgreement");
				licenseAgreementShown = true;
				AppLog.v("License agreement shown to user");
			}
		}

	}

	/**
	 * Needs both the stored host and port before the login widgets become visible. If either is
	 * null, the widgets are left alone and the welcome dialog appears instead.
	 */
	private void handleWelcomeMessage() {

		String engineUrl = dataService.retrieveStoredString(StoredStringKeys.ENGINEURL);
		String enginePort = dataService.retrieveStoredString(StoredStringKeys.PORT);
		if ((engineUrl == null || enginePort == null)) {
			showWelcomeMessage();
		} else {
			usernameTextView.setVisibility(View.VISIBLE);
			passwordTextview.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			connectionDescription.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: path segments "view" and "engine:8443" with query "id=5" give action "view", host
	 * "engine", port "8443" and alert id "id=5". The host is compared case-insensitively and the
	 * port exactly against the stored pair.
	 */
	@SuppressLint("DefaultLocale")
	private void processLaunchData() {
		boolean sameServer = false;
		launchAction = null;

		// With fewer than two path segments, launchAction stays null and only the form refresh
		// below happens.
		if (launchUri != null && launchUri.getPathSegments().size() > 1) {

			launchAction = launchUri.getPathSegments().get(0);
			String[] serverDetails = launchUri.getPathSegments().get(1).split(":");
			// A segment without exactly one colon, such as a host with no port, drops the action.
			if (serverDetails.length == 2) {
				launchEngineUrl = serverDetails[0];
				launchEnginePort = serverDetails[1];

				// A null stored value never matches, so a link always counts as a different server
				// until one is configured.
				if (launchEngineUrl.equalsIgnoreCase(dataService.retrieveStoredString(StoredStringKeys.ENGINEURL))
						&& launchEnginePort.equals(dataService.retrieveStoredString(StoredStringKeys.PORT)))
					sameServer = true;
				else
					sameServer = false;

				launchAlertId = launchUri.getEncodedQuery();

			} else
				launchAction = null;

		}

		// Populate the variable with the last values entered by the user
		populateServerDetails();

		// When the server matches but the user is logged out, nothing happens yet. loginSuccess
		// later opens the tabs, and startTabActivity then sends the kept action.
		if (launchAction != null) {

			if (!sameServer) {
				AppLog.v("User is trying to login from url link with a different server.");
				DialogFragment df = new ChangeServerConfirmation();
				// Set cancelable to false
				df.setCancelable(false);
				df.show(getSupportFragmentManager(), "changeServer");
			} else {

				// If already logged in
				if (dataService.getLoginDataService().isLoggedIn()) {

					// Skips the security reminder check that handleLaunch applies to first-time
					// users.
					startTabActivity();
				}
			}
		}

	}

	/**
	 * Populates the input boxes with details entered last time by the user
	 */
	private void populateServerDetails() {

		// Sets the UserId box with the last login
		usernameTextView.setText(dataService.retrieveStoredString(StoredStringKeys.USERNAME));

		// Clears the password and re-enables the login button. It also passes the stored server to
		// the login service, which later logins use.
		String engineUrl = dataService.retrieveStoredString(StoredStringKeys.ENGINEURL);
		String enginePort = dataService.retrieveStoredString(StoredStringKeys.PORT);
		// Reset the Login Button state
		loginButton.setEnabled(true);
		
		// Reset the password
		passwordTextview.setText("");

		// Update the server url and port number
		TextView engineText = (TextView) findViewById(R.id.connect_to_address);
		// The host and port are joined as bold HTML after the label. A missing host shows the
		// empty-server label instead.
		String connectToLabel = getString(R.string.connect_to_label);
		if (engineUrl != null)
			engineText.setText(Html.fromHtml(connectToLabel + "<b>" + engineUrl + ":" + enginePort + "</b>"));
		else
			engineText.setText(Html.fromHtml(connectToLabel + "<b>" + getString(R.string.login_empty_connect_to_label) + "</b>"));

		// Pass the details to the login data service
		dataService.getLoginDataService().setServerDetails(engineUrl, enginePort);

	}
	
	/**
	 * Follows the same lazy-create, show-once pattern as the license and security dialogs.
	 */
	private void showWelcomeMessage() {
		if (welcomeMessageDialog == null) {
			welcomeMessageDialog = new WelcomeMessageDialog();
			// Set cancelable to false
			welcomeMessageDialog.setCancelable(false);
		}

		if (!welcomeMessageDialog.isAdded() && !welcomeMessageDialog.isVisible() && !welcomeMessageShown) {
			welcomeMessageDialog.show(getSupportFragmentManager(), "welcomeMessage");
			welcomeMessageShown = true;
			AppLog.v("Welcome Message shown to the first time user.");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally does not call super, so no view state is saved
	}

	@Override
	protected void onStart() {
		// The listener is registered only between onStart and onStop, so login results reach the
		// screen only while it is visible.
		super.onStart();

		// Register to the login service
		dataService.getLoginDataService().registerLoginListener(this);

        // Leaves the form alone while a login is still running, so the button stays disabled.
        if (!dataService.getLoginDataService().isLoginProcessing() && !dataService.getLoginDataService().isLoggedIn()) {
            resetLogin();
        }

        AppGoogleAnalytics.activityStart("Login");
	}

	@Override
	protected void onStop() {
		super.onStop();
		dataService.getLoginDataService().unregisterLoginListener(this);
        // Pairs with the activityStart call in onStart.
        AppGoogleAnalytics.activityStop(this);
	}

    /*
	 * On resuming this activity, handle the launch again unless onCreate
	 * already did, and finish a pending logout
	 */
	@Override
	protected void onResume() {
		// Runs after onCreate and after every return to this screen.
		super.onResume();

		// Lets the welcome and license dialogs show again on this resume.
		licenseAgreementShown = false;
		welcomeMessageShown = false;

		if (isLaunchHandledOnCreate)
			isLaunchHandledOnCreate = false;
		else
			handleLaunch();

		// Once logged out, for example by a broadcast or by the inactivity watcher, a leftover
		// security reminder is removed.
		if (dataService != null && !dataService.getLoginDataService().isLoggedIn()) {

			if (securityConfirmationDialog != null && (securityConfirmationDialog.isAdded() || securityConfirmationDialog.isVisible())) {
				securityConfirmationDialog.dismiss();
				securityReminderShown = false;
			}

			// Repeats the logout asked for by an inactivity timeout that happened while this
			// screen was in the background.
			if (handleLogoutOnResume) {
				clearLaunchDetailsOnLogout = true;
				dataService.logout();

			}

		}

	}

	/**
	 * Listener to the 'Login' button click.
	 * 
	 * @param view
	 */
	public void login(View view) {
		
		// Collapse the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation, so a focus request on an empty field is not
		// hidden behind it.
		imm.hideSoftInputFromWindow(passwordTextview.getWindowToken(), 0);

		// Perform various validations to check if the user can be logged in
		ActivityUtils utils = new ActivityUtils();
		// With no network, the dialog gets its message as an argument. The button was never
		// disabled on this path, so it needs no re-enabling.
		if (utils.isConnected(getApplicationContext())) {
			// Disabled against repeat presses. Every exit below that does not start a login
			// re-enables it.
			loginButton.setEnabled(false);
			// Each check returns true when it finds its field empty and has moved focus there.
			// Login goes ahead only if both fields are filled.
			if (!utils.requestFocusIfEmpty(this, usernameTextView, getString(R.string.login_missing_username))
					&& !utils.requestFocusForPasswordIfEmpty(this, passwordTextview, getString(R.string.login_missing_password))) {

				// The other inputs are valid, check if url/port is set-up
				if (dataService.retrieveStoredString(StoredStringKeys.ENGINEURL) == null || dataService.retrieveStoredString(StoredStringKeys.PORT) == null) {
					// Tell the user that the server is not set up
					Toast.makeText(this, getString(R.string.login_missing_server), Toast.LENGTH_LONG).show();
					// Both host and port must be stored. Otherwise the user is pointed to settings
					// by a toast.
					loginButton.setEnabled(true);
				} else {

					// All parameters set-up, Login to engine
					String username = usernameTextView.getText().toString().trim();
					String password = passwordTextview.getText().toString();
					// Save the userId to preferences
					this.dataService.getLoginDataService().saveUsername(username);
					
					// Kept here because the trust check finishes asynchronously, and the later
					// callbacks need these values to start the real login.
					this.usernameToTrustServer = username;
					this.passwordToTrustServer = password;
					// This stage only checks the server certificate. Its result comes back through
					// proceedLoginForTrustedServer or one of the certificate callbacks.
					dataService.getLoginDataService().startLoginToCheckServerTrust(this);
				}
			} else {
				loginButton.setEnabled(true);
			}

		} else {
			// Show no internet error dialog
			AppLog.d("No Internet connection while logging in.");
			DialogFragment df = new NoNetworkDialog();
			Bundle args = new Bundle();
			args.putString(NoNetworkDialog.NONETWORK_EXCEPTION_MESSAGE, getString(R.string.exception_no_internet_message));
			df.setArguments(args);
			df.setCancelable(false);
			df.show(getSupportFragmentManager(), "NoInternet");
		}

	}

	/**
	 * Starts the Application Setting Activity
	 * Listener to the 'Settings' button click.
	 * 
	 * @param view
	 */
	public void setUpServer(View view) {
		// Opens settings, in change-server mode only right after a confirmed server change.
		AppLog.v("Open Application settings");
		// Application configuration details
		Intent configure = new Intent(this, ApplicationSettingsActivity.class);
		// Read by the settings screen. It is cleared right after, so a later settings press opens
		// normal mode.
		configure.putExtra(ApplicationSettingsActivity.CHANGE_SERVER, launchServerDetails);
		this.startActivity(configure);
		launchServerDetails = false;
	}

	/**
	 * Logs out any current session, passes the linked host and port to the login service, then
	 * opens settings in change-server mode.
	 */
	@Override
	public void changeServerConfirmationDialogOnOkClick(DialogFragment dialog) {
		AppLog.v("User confirmed to change to server provided in url link.");
		// Erase the existing data
		if (dataService.getLoginDataService().isLoggedIn()) {
			// With a pending URI, the logout broadcast keeps the launch data once, so the link can
			// still be acted on after reconfiguring.
			AppLog.v("User has already logged in on a different server. Logging the user out.");
			clearLaunchDetailsOnLogout = launchUri == null;
			dataService.logout();
		}

		dataService.getLoginDataService().setServerDetails(launchEngineUrl, launchEnginePort);
		launchServerDetails = true;
		this.setUpServer(null);

	}

	/**
	 * Forgets the link, so later resumes do not ask about the same server again.
	 */
	@Override
	public void changeServerConfirmationDialogOnCancelClick(DialogFragment dialog) {
		AppLog.v("User cancelled change server request.");
		launchAction = null;
		launchUri = null;
	}

	/**
	 * Called by the login data service after the second stage succeeds.
	 */
	@Override
	public void loginSuccess() {

		handleLogoutOnResume = false;

		// Decides first-login status from the field, which login() trimmed and saved.
		String username = usernameTextView.getText().toString();

		// send event to Google Analytics service
        AppGoogleAnalytics.sendEvent("UserSession", "Login", null, null);
		
		//Check if the user has not logged in before
		if(dataService.getLoginDataService().isUsersFirstLogin(username))
		{
			AppLog.v("New user logged in.");
			showSecurityReminder();
		}
		else
		{
			AppLog.v("Known user logged in.");
			// Load the saved read alerts
			this.dataService.getAlertDataService().loadReadAlerts();
			// Opens the tabs directly. Only first-time users go through the security reminder.
			this.startTabActivity();
		}
	}

	/**
	 * Shows the reminder once per show-cycle. It then records the current time and reads the
	 * inactivity period from settings, and starts a watcher if none is running.
	 */
	private void showSecurityReminder() {
		if (securityConfirmationDialog == null) {
			securityConfirmationDialog = new SecurityConfermation();
			// Set cancelable to false
			securityConfirmationDialog.setCancelable(false);
		}

		if (!securityConfirmationDialog.isAdded() && !securityConfirmationDialog.isVisible() && !securityReminderShown) {
			securityConfirmationDialog.show(getSupportFragmentManager(), "security");
			securityReminderShown = true;
			AppLog.v("Security reminder shown to the new user.");
		}

		// Get the current time
		Calendar cal = Calendar.getInstance();
		// Set last user activity to now
		lastUserActivity = cal.getTime();

		// Get timeout period from settings
		timeoutPeriod = DataServiceUtils.parseInactivitySetting(getApplicationContext());
		// The time recorded here is the only activity mark the watcher compares against, so the
		// period counts from when the reminder was last shown.
		if (timeoutThread == null) {
			// Runs until a timeout or an interrupt.
			timeoutThread = new Thread(checkUserInactivity());
			timeoutThread.start();
		}
	}

	/**
	 * Example: with a period of 300000 ms and the reminder shown at 10:00:00, the check every 30 s
	 * first finds the mark older than now minus 300000 at some point between 10:05:00 and
	 * 10:05:30. It then stops looping and logs out on the UI thread.
	 */
	private Runnable checkUserInactivity() {
		return new Runnable() {
			public void run() {
				boolean extendedInactivityPeriod = false;
				while (!extendedInactivityPeriod) {
					Calendar cal = Calendar.getInstance();
					// The time that lies one timeout period before now
					long time = cal.getTimeInMillis() - timeoutPeriod;
					Date date = new Date(time);
					// If the last time when user was "Active" the app was
					// beyond the default timeout period, then dismiss the
					// security reminder and log the user out
					if (lastUserActivity.before(date)) {
						// Ends the loop after the current sleep, even before the UI thread has
						// acted.
						extendedInactivityPeriod = true;
						// The loop stops after the first timeout. The reminder is dismissed and the
						// user logged out on the UI thread, which owns the views and these fields.
						runOnUiThread(new Runnable() {
							public void run() {
								dismissSecurityReminderDialog();
							}
						});

					}
					// An interrupt from onDestroy, startTabActivity or
					// dismissSecurityReminderDialog ends the loop at once.
					try {
						// Should check user activity every 30 seconds
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						extendedInactivityPeriod = true;
					}
				}

			}
		};
	}

	/**
	 * Runs on the UI thread, posted by the watcher. There runOnUiThread executes its runnable
	 * immediately, so the dismissal finishes before the logout below.
	 */
	private void dismissSecurityReminderDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismisses only a reminder that is attached or visible and is still flagged as
				// shown.
				if (securityConfirmationDialog != null && (securityConfirmationDialog.isAdded() || securityConfirmationDialog.isVisible()) && securityReminderShown) {
					securityConfirmationDialog.dismiss();
					securityReminderShown = false;

				}
			}
		});

		AppLog.v("Dismissing security reminder as user was inactive for more than default timeout period.");

		// Clears the password and re-enables the button before the session ends.
		runResetLoginOnUIThread();
		// If already logged in
		if (dataService != null && dataService.getLoginDataService().isLoggedIn()) {

			// Keeping the logout pending for onResume covers a timeout that happens while the
			// screen is in the background.
			clearLaunchDetailsOnLogout = true;
			handleLogoutOnResume = true;
			dataService.logout();
		}

		// Reset the inactivity thread
		if (timeoutThread != null) {
			// This interrupts the watcher's pending sleep, so its loop ends without waiting
			// another 30 seconds.
			timeoutThread.interrupt();
			// Nulling lets a later showSecurityReminder start a new watcher.
			timeoutThread = null;
		}

	}

	private void startTabActivity() {

		// The security reminder's inactivity watcher has nothing left to guard once the tabs open
		if (timeoutThread != null) {
			// Interrupts the watcher so it cannot log the user out after the tabs have opened.
			timeoutThread.interrupt();
			timeoutThread = null;
		}

		// Start the event error queue service
		dataService.getErrorQueueDataService().startErrorQueueSearch();

		// Pass the launch data to the activity
		Intent intent = new Intent(this, TabActivity.class);
		// The alert id is sent only together with an action.
		if (launchAction != null) {
			// The alert id goes only with an action. A link without a valid action therefore opens
			// the plain tab screen.
			intent.putExtra(ActivityUtils.ACTION, launchAction);
			if (launchAlertId != null) {
				intent.putExtra(ActivityUtils.ALERT_ID, launchAlertId);
			}
		}

		// Redirect to the Tab activity
		AppLog.v("Starting monitoring activity.");
		// This activity is not finished, so going back from the tabs returns here.
		this.startActivity(intent);
	}

	/**
	 * Clears only the URI and action. Host, port and alert id remain until the next link
	 * overwrites them.
	 */
	private void clearLaunchData() {
		this.launchUri = null;
		this.launchAction = null;
	}

	@Override
	public void licenseAgreementDialogListenerOnAcceptClick(DialogFragment dialog) {

		AppLog.v("User accepted license agreement.");
        // Storing the hash makes handleLaunch skip the agreement until the bundled text changes.
        dataService.getLoginDataService().saveUserAcceptedEULA(eulaHashCode);

		licenseAgreementDialog.dismiss();

		// With a pending link, processLaunchData also refreshes the form. Otherwise only the
		// welcome or form visibility is decided.
		if (launchUri != null) {
			processLaunchData();
		} else {
			handleWelcomeMessage();
		}

	}

	@Override
	public void licenseAgreementDialogListenerOnDeclineClick(DialogFragment dialog) {

        AppLog.v("User declined license agreement.");
        // Stores null, so the stored hash can no longer match and the agreement returns on the
        // next launch.
        dataService.getLoginDataService().saveUserAcceptedEULA(null);

		licenseAgreementDialog.dismiss();
		if (launchUri != null)
			clearLaunchData();

		// Moves the task to the back instead of finishing. The next resume resets the shown flag
		// and asks again.
		moveTaskToBack(true);
	}

	@Override
	public void certificateTrustDialogOnTrustClick(DialogFragment dialog) {
        AppLog.v("User accept server certificate");
        // Records the user's trust before the real login, so the key store manager can accept the
        // certificate during that request.
        this.keyStoreManager.setUserActionToTrustCertificate(true);
        dataService.getLoginDataService().startLogin(usernameToTrustServer, passwordToTrustServer, this);

	}

	@Override
	public void certificateTrustDialogOnDonotTrustClick(DialogFragment dialog) {
        AppLog.v("User didnot accept server certificate");
		dialog.dismiss();
		// Posted to the UI thread, as the other certificate rejections are.
		runResetLoginOnUIThread();
	}

	@Override
	public void certificateTrustDialogOnViewCertificateClick(DialogFragment dialog) {
        // After the details view closes with OK, the trust dialog is shown again, so the user
        // returns to the same decision.
        showCertificate(VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_TRUST_DIALOG,keyStoreManager.getUntrustedCertificate());
	}

    @Override
    public void certificateExpiredDialogOnOkClick(DialogFragment dialog) {
        AppLog.v("User doesnot want to connect to expired certificate");
        dialog.dismiss();
        runResetLoginOnUIThread();
    }

    @Override
    public void certificateExpiredDialogOnViewCertificateClick(DialogFragment dialog) {
        showCertificate(VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_EXPIRED_DIALOG,keyStoreManager.getUntrustedCertificate());
    }

    @Override
    public void certificateSSToCADialogOnViewPreviousCertClick(DialogFragment dialog) {
        AppLog.v("User wants to view earlier certificate from Certificate updated dialog.");
        // Shows the certificate stored for the configured host, for comparison with the CA-signed
        // one now offered.
        X509Certificate[] chain = this.keyStoreManager.getStoredCertificateForHostName(dataService.retrieveStoredString(StoredStringKeys.ENGINEURL));
        showCertificate(VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_UPDATED_DIALOG,chain);
    }

    @Override
    public void certificateSSToCADialogOnDeclineClick(DialogFragment dialog) {
        AppLog.v("User declined to certificate changed from Self-Signed to CA dialog.");
        dialog.dismiss();
        runResetLoginOnUIThread();
    }

    @Override
    public void certificateSSToCADialogOnAcceptClick(DialogFragment dialog) {
        AppLog.v("User accepted to certificate changed from Self-Signed to CA dialog.");
        dialog.dismiss();
        // Drops the stored certificate for the host before logging in again, so the CA-signed
        // chain is checked without the old pin.
        this.keyStoreManager.deleteCertificateForHostName(dataService.retrieveStoredString(StoredStringKeys.ENGINEURL));
        dataService.getLoginDataService().startLogin(usernameToTrustServer, passwordToTrustServer, this);
    }

    @Override
    public void certificateCAToSSDialogOnOKClick(DialogFragment dialog) {
        dialog.dismiss();
        // Flags the device certificates for reloading before the next attempt, then resets the
        // form.
        this.keyStoreManager.setNeedToReloadDeviceCertificates(true);
        runResetLoginOnUIThread();
    }

    /**
     * This and the next two handlers are wired to the buttons of the self-signed replacement
     * dialog. Each dismisses it first, because the certificate view reopens it on OK.
     */
    private void certificateSSToNewSSDialogOnViewPreviousCertClick(){
        if(certificateSSToNewSSDialog!=null){
            certificateSSToNewSSDialog.dismiss();
        }
        AppLog.v("User wants to view previous certificate from New Certificate dialog.");
        // Shows the earlier self-signed chain that the key store manager kept for this mismatch.
        X509Certificate[] chain = this.keyStoreManager.getPreviousCertificateForSSToNewSSError();
        showCertificate(VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_NEW_DIALOG,chain);
    }

    private void certificateSSToNewSSDialogOnViewNewCertClick(){
        if(certificateSSToNewSSDialog!=null){
            certificateSSToNewSSDialog.dismiss();
        }
        AppLog.v("User wants to view new certificate from New Certificate dialog.");
        X509Certificate[] chain = this.keyStoreManager.getUntrustedCertificate();
        showCertificate(VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_NEW_DIALOG,chain);
    }

    private void certificateSSToNewSSDialogOnOKClick(){
        if(certificateSSToNewSSDialog!= null)
            certificateSSToNewSSDialog.dismiss();
        // Same outcome as the CA-to-self-signed and invalid-certificate OK buttons.
        keyStoreManager.setNeedToReloadDeviceCertificates(true);
        runResetLoginOnUIThread();
    }

    @Override
    public void certificateInvalidDialogOnOKClick(DialogFragment dialog){
        dialog.dismiss();
        this.keyStoreManager.setNeedToReloadDeviceCertificates(true);
        runResetLoginOnUIThread();
    }

    /**
     * resetLogin touches views, so callers that may be off the UI thread go through here.
     */
    private void runResetLoginOnUIThread(){
        runOnUiThread(new Runnable() {
            public void run() {
                resetLogin();
            }
        });
    }

    /**
     * Needs certificateExpiredDialog to have been created by certificateExpiredException. Each
     * show sends the current host and untrusted chain again.
     */
    private void showCertificateExpiredDialog(){
        Bundle args = new Bundle();
        args.putSerializable(CertificateExpiredDialog.HOSTNAME_FOR_SHOWING_EXPIRY, dataService.retrieveStoredString(StoredStringKeys.ENGINEURL));
        args.putSerializable(CertificateExpiredDialog.CERTIFICATE_FOR_SHOWING_EXPIRY, keyStoreManager.getUntrustedCertificate());
        certificateExpiredDialog.setArguments(args);
        certificateExpiredDialog.show(getSupportFragmentManager(), "certificateExpiry");
    }

	/**
	 * Needs trustServerDialog to have been created by sslHandshakeException. The arguments are
	 * rebuilt every time, so a reshow after viewing the certificate has current data.
	 */
	private void showCertificateTrustDialog(){
        Bundle args = new Bundle();
        args.putSerializable(CertificateTrustDialog.HOSTNAME_TO_TRUST, dataService.retrieveStoredString(StoredStringKeys.ENGINEURL));
        args.putSerializable(CertificateTrustDialog.CERTIFICATE_CHAIN_TO_TRUST, keyStoreManager.getUntrustedCertificate());
        trustServerDialog.setArguments(args);
        trustServerDialog.show(getSupportFragmentManager(), "showServerTrust");
	}

    /**
     * Needs the dialog created by certificateChangedFromSSToCA. It carries no arguments.
     */
    private void showCertificateUpdatedDialog(){
        certificateSelfSignedToCADialog.show(getSupportFragmentManager(), "certificateSelfSignedToCA");
    }

    /**
     * Reads only the first certificate of the untrusted chain, so the chain must be non-null and
     * non-empty.
     */
    private void showNewCertificateDialog(){
        X509Certificate[] certChain = this.keyStoreManager.getUntrustedCertificate();
        String thumbprint = CertificateHelper.getSHA1ThumbPrint(certChain[0]);
        String commonName = CertificateHelper.getSubjectCommonName(certChain[0]);
        String hostName = dataService.retrieveStoredString(StoredStringKeys.ENGINEURL);

        TextView textView = (TextView) certificateSSToNewSSDialog.findViewById(R.id.certificate_dialog_content);
        // The format arguments are ordered host, subject common name, then SHA-1 thumbprint.
        textView.setText(String.format(getString(R.string.certificate_new_message), hostName, commonName, thumbprint));

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1920 px tall screen gives a 768 px text area, and longer text scrolls inside
        // it.
        int height = dm.heightPixels;

        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.height = (int)(height * 0.4);
        textView.setLayoutParams(params);
        // The same dialog and view are reused, so the scroll position is reset to the top before
        // each show.
        textView.scrollTo(0, 0);
        textView.setMovementMethod(new ScrollingMovementMethod());

        certificateSSToNewSSDialog.show();
    }

    /**
     * Turns each certificate in the chain into one formatted HTML block. The chain is walked in
     * order, and the blocks are shown in a scrolling, non-cancelable dialog. A null chain shows an
     * unable-to-load message instead.
     */
    private void showCertificate( final VIEW_CERTIFICATE_FROM_DIALOG fromDialog, X509Certificate[] certChain)
    {
        AppLog.v("User wants to view certificate details");
        String message;
        if(certChain == null)
        {
            message = getString(R.string.certificate_details_unable_to_load_message);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for(X509Certificate cert : certChain){
                // Wraps the subject and issuer principals to read CN, O and OU. Any missing part
                // is replaced by the missing-detail string.
                CertificateX500PrincipalHelper subjectPrincipal = new CertificateX500PrincipalHelper(cert.getSubjectX500Principal());
                CertificateX500PrincipalHelper issuerPrincipal = new CertificateX500PrincipalHelper(cert.getIssuerX500Principal());
                // Arguments go in format order: subject CN, O and OU, then serial, issuer CN, O
                // and OU, then validity start and end, then thumbprint.
                String certificateDetail = String.format(getString(R.string.certificate_detail),
                    subjectPrincipal.getCN() != null ? subjectPrincipal.getCN() : getString(R.string.certificate_detail_missing),
                    subjectPrincipal.getO() != null ? subjectPrincipal.getO() : getString(R.string.certificate_detail_missing),
                    subjectPrincipal.getOU() != null ? subjectPrincipal.getOU() : getString(R.string.certificate_detail_missing),
                    CertificateHelper.getSerialNumber(cert),
                    issuerPrincipal.getCN() != null ? issuerPrincipal.getCN() : getString(R.string.certificate_detail_missing),
                    issuerPrincipal.getO() != null ? issuerPrincipal.getO() : getString(R.string.certificate_detail_missing),
                    issuerPrincipal.getOU() != null ? issuerPrincipal.getOU() : getString(R.string.certificate_detail_missing),
                    CertificateHelper.formattedDate(cert.getNotBefore(), this),
                    CertificateHelper.formattedDate(cert.getNotAfter(), this),
                    CertificateHelper.getSHA1ThumbPrint(cert));

                sb.append(certificateDetail);
            }
            message = sb.toString();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View certificateDetailView = inflater.inflate(R.layout.activity_certificate_details, null);

        TextView textField = (TextView) certificateDetailView.findViewById(R.id.certificate_detail);
        textField.setMovementMethod(new ScrollingMovementMethod());
        textField.setText(Html.fromHtml(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out, and it always brings back the dialog that
        // opened this view.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.certificate_details_title))
                .setView(certificateDetailView)
                .setNeutralButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reopens the dialog that asked for the details. No reopen matches when
                        // fromDialog is null.
                        if(fromDialog == VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_EXPIRED_DIALOG){
                            showCertificateExpiredDialog();
                        }else if(fromDialog == VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_TRUST_DIALOG){
                            showCertificateTrustDialog();
                        }else if(fromDialog == VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_UPDATED_DIALOG){
                            showCertificateUpdatedDialog();
                        }else if(fromDialog == VIEW_CERTIFICATE_FROM_DIALOG.FROM_CERTIFICATE_NEW_DIALOG){
                            showNewCertificateDialog();
                        }
                    }
                });
        builder.show();
    }

	@Override
	public void welcomeMessageDialogOnSettingsClick(DialogFragment dialog) {

		AppLog.v("User tapped on Settings in Welcome Message.");
		setUpServer(null);
	}

	@Override
	public void securityConfermationDialogOnYesClick(DialogFragment dialog) {

		dialog.dismiss();
		securityReminderShown = false;

		AppLog.v("User accepted security reminder. User logged in.");

		//Set the first time as FALSE
		dataService.getLoginDataService().setUsersFirstLogin(usernameTextView.getText().toString());
		
		// Load the saved read alerts
		this.dataService.getAlertDataService().loadReadAlerts();

		this.startTabActivity();
	}
	
	@Override
	public void securityConfermationDialogOnNoClick(DialogFragment dialog) {
		AppLog.v("User did not accept security reminder. User not logged in.");
		dialog.dismiss();
		securityReminderShown = false;

		clearLaunchDetailsOnLogout = true;
		dataService.logout();
		resetLogin();
	}


	@Override
	public void certificateException(ClientHandlerException e) {

		// A CertificateException two causes down means the device certificate is missing or
		// rejected. Any other cause goes to the generic unable-to-login dialog.
		if (e.getCause().getCause() instanceof CertificateException){
			AppLog.d("Missing or invalid certificate while logging in.");
			DialogFragment df = new MissingCertificateDialog();
			df.setCancelable(false);
			df.show(getSupportFragmentManager(), "missingCertificate");
		}else{
			unableToConnect(e);
		}
	}

	/**
	 * Reached when the trust check meets an unknown certificate. The dialog is created once and
	 * shown with the current host and chain.
	 */
	@Override
	public void sslHandshakeException() {
		if (trustServerDialog == null) {
			trustServerDialog = new CertificateTrustDialog();
			// Set cancelable to false
			trustServerDialog.setCancelable(false);
		}
		showCertificateTrustDialog();
	}

    @Override
    public void certificateExpiredException() {
        if(certificateExpiredDialog == null){
            certificateExpiredDialog  = new CertificateExpiredDialog();
            certificateExpiredDialog.setCancelable(false);
        }
        showCertificateExpiredDialog();
    }

	@Override
	public void proceedLoginForTrustedServer() {
		// The second stage runs only after the key store manager has finished its trust check and
		// both credentials were captured. Otherwise the unauthorised dialog is shown.
		if (keyStoreManager.isCheckingServerTrust() == false && usernameToTrustServer != null && passwordToTrustServer != null) {
			dataService.getLoginDataService().startLogin(usernameToTrustServer, passwordToTrustServer, this);
		}
		else{
			unauthorised();
		}
	}

    @Override
    public void certificateChangedFromSSToCA() {
        if(this.certificateSelfSignedToCADialog == null){
            this.certificateSelfSignedToCADialog = new CertificateSSToCADialog();
            this.certificateSelfSignedToCADialog.setCancelable(false);
        }
        // Lets the user compare against the stored chain before accepting the CA-signed one.
        showCertificateUpdatedDialog();
    }

    @Override
    public void certificateChangedFromCAToSS() {
        if(this.certificateCAToSelfSignedDialog == null){
            this.certificateCAToSelfSignedDialog = new CertificateCAToSSDialog();
            this.certificateCAToSelfSignedDialog.setCancelable(false);
        }
        // Created once and shown without arguments. Its OK handler flags the device certificates
        // for reloading.
        certificateCAToSelfSignedDialog.show(getSupportFragmentManager(), "certificateCAToSelfSigned");
    }

    @Override
    public void certificateChangedFromSSToNewSS() {
        if(certificateSSToNewSSDialog == null){
            // Built only once. Its three buttons call the private handlers above, and the content
            // text is rewritten on every show.
            certificateSSToNewSSDialog = new Dialog(this);
            certificateSSToNewSSDialog.setContentView(R.layout.custom_dialog_new_certificate);
            certificateSSToNewSSDialog.setTitle(R.string.certificate_new_title);
            Button newCertificateButton = (Button) certificateSSToNewSSDialog.findViewById(R.id.newCertificateButton);
            Button previousCertificateButton = (Button) certificateSSToNewSSDialog.findViewById(R.id.previousCertificateButton);
            Button okButton = (Button) certificateSSToNewSSDialog.findViewById(R.id.okButton);

            newCertificateButton.setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    certificateSSToNewSSDialogOnViewNewCertClick();
                }
            });
            previousCertificateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    certificateSSToNewSSDialogOnViewPreviousCertClick();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    certificateSSToNewSSDialogOnOKClick();
                }
            });

            certificateSSToNewSSDialog.setCancelable(false);
        }
        // Fills in host, name and thumbprint from the current untrusted chain each time.
        showNewCertificateDialog();
    }

    @Override
    public void certificateInvalid() {
        AppLog.d("Invalid certificate.");
        // Its OK handler flags the device certificates for reloading before resetting.
        DialogFragment df = new CertificateInvalidDialog();
        df.setCancelable(false);
        df.show(getSupportFragmentManager(), "certificateInvalid");
    }

	@Override
	public void certificateDialogOnClick(DialogFragment dialog) {
		// Shared handler from CommonDialogListeners. It resets the form for a new attempt.
		resetLogin();
	}

	@Override
	public void noAccessRights(NoAccessRightsDialog.AccessRight right) {
		AppLog.d("User does not have the correct access rights to login.");
		// The dialog is shown the same way whatever access right is passed in.
		DialogFragment df = new NoAccessRightsDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "noRights");
	}

	@Override
	public void accessRightsDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void noNetworkDialogOnClick(DialogFragment dialog) {
		// Only dismisses, leaving the password and button as they are.
		dialog.dismiss();
	}

	@Override
	public void unauthorised() {
		AppLog.d("User is not authorised to login.");
		// Also shown when proceedLoginForTrustedServer finds the trust check unfinished or the
		// credentials missing.
		DialogFragment df = new UnauthorisedDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "unauthorised");
	}

	@Override
	public void unauthorizedDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void tooManyRequests() {
		AppLog.d("Too many requests submitted to Rhapsody with a given time period. Unable to log in.");
		DialogFragment df = new TooManyRequestsDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "tooManyRequests");
	}

	@Override
	public void tooManyRequestsDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void noInternetConnection() {
		AppLog.d("No Internet connection while logging in.");
		DialogFragment df = new NoNetworkDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "NoInternet");
	}

	@Override
	public void hasInternetConnection() {

	}

	@Override
	public void connectionTimeout() {
		AppLog.d("Connection timeout while logging in.");
		DialogFragment df = new TimeoutDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "connectionTimeout");
	}

	@Override
	public void timeoutDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void unableToConnect(ClientHandlerException e) {
		// Falls back to the generic unknown text when the exception has no message.
		unableToConnect(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : getString(R.string.common_unknown));
	}

	@Override
	public void unableToConnect(String message) {
		// The message is only logged. The dialog is created without arguments.
		AppLog.d("Unable to login due to " + message);
		DialogFragment df = new UnableToLoginDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "unableToConnect");
	}

	@Override
	public void unableToLoginDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void unknownHostException() {
		AppLog.d("Unknown host exception while logging in.");
		DialogFragment df = new UnknownHostDialog();
		df.setCancelable(false);
		df.show(getSupportFragmentManager(), "unknownHost");
	}

	@Override
	public void unknownHostDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	/**
	 * Puts the form back ready for a new attempt. It clears the password, re-enables the button,
	 * closes the login progress dialog, and clears the key store manager's per-user values such as
	 * a pending trust choice.
	 */
	private void resetLogin() {
		// Reset the password
		passwordTextview.setText("");

		// Reset the Login Button state
		loginButton.setEnabled(true);
		dataService.getLoginDataService().stopLoginProcessDialog();
        // Without this reset, a trust decision made for one attempt could carry over to the next.
        keyStoreManager.resetUserSpecificValues();
	}

	@Override
	public void serverError(String serverErrorMsg) {
		// Passes a null title, so the server error dialog handles a missing title.
		serverError(serverErrorMsg, null);

	}

	@Override
	public void serverError(String serverErrorMsg, String serverErrorTitle) {
		AppLog.d("Rhapsody error while logging in.");
		ServerErrorDialog serverDialog = new ServerErrorDialog();
		Bundle args = new Bundle();
		// Both values travel as fragment arguments, so a recreated dialog keeps them.
		args.putSerializable(ServerErrorDialog.SERVER_ERROR_TITLE, serverErrorTitle);
		args.putSerializable(ServerErrorDialog.SERVER_ERROR_MESSAGE, serverErrorMsg);
		serverDialog.setArguments(args);
		serverDialog.show(getSupportFragmentManager(), "serverError");
	}

	@Override
	public void serverErrorDialogOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

	@Override
	public void sslProtocolException() {
		AppLog.d("SSLProtocolError while logging in.");
		SslProtocolErrorDialog dialog = new SslProtocolErrorDialog();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "sslProtocolError");

	}

	@Override
	public void sslProtocolErrorOnClick(DialogFragment dialog) {
		dialog.dismiss();
		resetLogin();
	}

    @Override
    public void notFoundException(){
        // Reported through the same generic unable-to-login path, with a fixed message.
        unableToConnect("Rhapsody Engine service not found");
    }

    /**
     * Records which dialog opened the certificate details view, so its OK button can reopen that
     * dialog.
     */
    private enum VIEW_CERTIFICATE_FROM_DIALOG{
        FROM_CERTIFICATE_TRUST_DIALOG,
        FROM_CERTIFICATE_EXPIRED_DIALOG,
        FROM_CERTIFICATE_UPDATED_DIALOG,
        FROM_CERTIFICATE_NEW_DIALOG
    }
}
