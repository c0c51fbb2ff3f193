/*
 * Shows one alert in detail inside a tab: its icon, component, time, state, title, description and
 * folder path, the live state of its component, and buttons to dismiss or reactivate the alert,
 * start, stop or restart the component, step to neighbouring alerts and open the web console.
 * onStart looks up the views, registers the fragment as alert and component listener, and calls
 * populatePageData, which resets the widgets, renders any cached alerts and asks for fresh ones.
 * alertsUpdated picks the alert whose id matches the activity's current alert detail id, renders
 * it and requests its component state; componentStateRetrived then renders that state and enables
 * navigation. User actions go through confirmation dialogs whose callbacks send the request and
 * show a progress bar until the next update arrives.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.AlertResolvedDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ConfirmComponentStateChange;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.ConfirmDismissActionDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoAccessRightsDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.SuspensionPeriodDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.AlertListener;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.listeners.ComponentInfoListener;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.RetrieveComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.asynTasks.SetComponentStateAsynTask;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.Alert;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertsJson;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateFormatter;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppGoogleAnalytics;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.PersistentDataStoreImpl;

import java.util.List;

public class AlertDetailsTab extends AbstractTabFragment implements ConfirmComponentStateChange.ConfirmComponentStateChangeDialogListener, SuspensionPeriodDialog.SuspensionPeriodDialogListener, ConfirmDismissActionDialog.ConfirmDismissActionDialogListener, ComponentInfoListener, AlertListener{
	
	/**
	 * Created anew by every populatePageData call and shown only when a refreshed list no longer
	 * holds the displayed alert.
	 */
	private AlertResolvedDialog resolvedDialog;

	/**
	 * Last values reported by componentStateRetrived; they stay null until the first report, and
	 * the click handlers read them to pick the action and component type to send.
	 */
	private RetrieveComponentStateAsynTask.ComponentState componentState;
	private RetrieveComponentStateAsynTask.ComponentType componentType;
	
	/**
	 * Set only in alertsUpdated; navigation finds its position in the current list with indexOf,
	 * so the list's equality rule decides which alert counts as the same.
	 */
	private Alert alert;
	
	private ProgressBar stateProgressBar, dismissProgressBar;
	private Button componentStateButton, dismissButton;
	private ImageView componentStateImageView;
	
	private TextView openConsoleInBrowserLink;
	
	/**
	 * Read from stored strings on each onStart and joined into the console link when that link is
	 * clicked.
	 */
	private String engineUrl, enginePort;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState)
	{
		// The super result is discarded; the layout is inflated unattached because the fragment
		// manager adds the returned view itself.
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.activity_alertsdetails, container, false);
	}

	@Override
    public void onStart() {
        super.onStart();
        
        // Listeners are registered before populatePageData so that replies to the requests it
        // sends reach this fragment; onStop removes them again.
        dataService.getAlertDataService().registerAlertListener(this);
        dataService.getComponentService().registerComponentInfoListener(this);
        
        engineUrl = dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.ENGINEURL);
        enginePort = dataService.retrieveStoredString(PersistentDataStoreImpl.StoredStringKeys.PORT);
        
        dismissButton = (Button) getActivity().findViewById(R.id.alertDetailDismissButton);
        
        componentStateImageView = (ImageView) getActivity().findViewById(R.id.alertDetail_component_state);
        componentStateButton = (Button) getActivity().findViewById(R.id.alertDetail_component_state_button);
        stateProgressBar = (ProgressBar) getActivity().findViewById(R.id.alertDetail_state_progressBar);
        dismissProgressBar = (ProgressBar) getActivity().findViewById(R.id.alertDetail_dismissed_progressBar);
        
        ((TabActivity)getActivity()).markDialogsAsUnshown();
        
        openConsoleInBrowserLink = (TextView)getActivity().findViewById(R.id.alertDetailOpenBrowserLink);
        
        // populatePageData needs the view fields above, and may call alertsUpdated at once with
        // cached data.
        populatePageData();
        setupClickListeners();        
    }
	
	@Override
    public void onStop() {
        super.onStop();

        // Mirrors the registration in onStart, so no callbacks reach this fragment while it is
        // stopped.
        dataService.getComponentService().unregeisterComponentInfoListener(this);
        dataService.getAlertDataService().unregisterAlertListener(this);
    }

	@Override
	public void updatePageData() {
		if(utils.isConnected(getActivity().getApplicationContext())){
			dataService.getAlertDataService().getAlerts();
			dataService.getErrorQueueDataService().getErrorQueueCount(false);
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
	}
	
	/**
	 * Puts the page back into its loading state: prev and next stay disabled until
	 * setNavButtonState runs after the component state is rendered, and the state spinner shows
	 * while icon and button are hidden. Cached alerts are rendered first, then a refresh is
	 * requested, so a cached alert appears at once and is re-rendered when the new list arrives.
	 */
	private void populatePageData(){
    	getActivity().findViewById(R.id.alertDetail_prev_button).setEnabled(false);
    	getActivity().findViewById(R.id.alertDetail_next_button).setEnabled(false);
    	
    	stateProgressBar.setVisibility(View.VISIBLE);
    	dismissProgressBar.setVisibility(View.INVISIBLE);
    	
    	componentStateImageView.setVisibility(View.INVISIBLE);
    	componentStateButton.setVisibility(View.INVISIBLE);
    	
    	resolvedDialog = new AlertResolvedDialog();
    	
    	// The cached list is null before the first load; then only the refresh started below fills
    	// the page.
    	if(dataService.getAlertDataService().getCurrentAlerts() != null){
    		alertsUpdated(dataService.getAlertDataService().getCurrentAlerts().getData());	
    	}
    	
    	updatePageData();
    }
	
	
	/**
	 * Every handler clears the activity's noAccessRightsDialogShown flag before running its
	 * action.
	 */
	private void setupClickListeners(){
    	getActivity().findViewById(R.id.alertDetail_prev_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity)getActivity()).noAccessRightsDialogShown=false;
				viewPreviousAlertClick();
			}
		});
		
		getActivity().findViewById(R.id.alertDetail_next_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity)getActivity()).noAccessRightsDialogShown=false;
				viewNextAlertClick();
			}
		});
		
		getActivity().findViewById(R.id.alertDetail_component_state_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity)getActivity()).noAccessRightsDialogShown=false;
				onComponentStateButtonClicked();
			}
		});
		
		getActivity().findViewById(R.id.alertDetailDismissButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity)getActivity()).noAccessRightsDialogShown=false;
				onDismissClicked();
			}
		});
    }
	
	/**
	 * Only enables buttons; disabling is left to populatePageData. With three alerts and the shown
	 * one at index 2, prev is enabled while next stays off because 2 equals 3 - 1.
	 */
	private void setNavButtonState(){
		AlertsJson alertsJson = dataService.getAlertDataService().getCurrentAlerts();
		if(alertsJson.getData()!=null && alertsJson.getData().getAlerts()!=null){				
			int index = alertsJson.getData().getAlerts().indexOf(alert);
			if(index != 0){
				getActivity().findViewById(R.id.alertDetail_prev_button).setEnabled(true);
			}
			
			if(index != alertsJson.getData().getAlertCount() - 1){
				getActivity().findViewById(R.id.alertDetail_next_button).setEnabled(true);
			}
		}
	}
	
	
	@Override
	public void alertsUpdated(AlertData data) {
		// Runs before the lookup, so any dismiss or reactivate spinner ends with whatever list
		// arrives.
		dismissProgressBar.setVisibility(View.INVISIBLE);
		dismissButton.setVisibility(View.VISIBLE);
		
		if(data != null){
			
			List<Alert> alerts = data.getAlerts();
			
			for (Alert a : alerts) {
				// The first alert whose id matches the activity's current detail id is taken; the
				// return below keeps the resolved dialog from showing once a match is found.
				if (a.getId().equals(((TabActivity)getActivity()).getCurrentAlertDetailId())) {

					alert = a;
					
					renderPage();
					
					
					// A null component name marks an engine-level alert (renderPage labels it as
					// the engine), so no state is fetched and renderComponentState hides the icon
					// and button.
					if (alert.getComponentInfo().getName() == null) {
						renderComponentState();
					} else {
						if(utils.isConnected(getActivity().getApplicationContext())){
							// The component's string id is parsed to an int here; Integer.parseInt
							// throws NumberFormatException for a non-numeric id.
							dataService.getComponentService().getComponentState(Integer.parseInt(alert.getComponentInfo().getId()));
						}else{
							((TabActivity)getActivity()).noInternetConnection();
						}
					}

					updateLastUpdatedTime();
					// Passes the alert's id, state and severity so the service can record it as
					// read.
					dataService.getAlertDataService().markAlertAsRead(alert.getId(), alert.getState(), alert.getSeverity());
					
					return;

				} 
			}
			
			// The displayed alert is no longer in the list
			if(!resolvedDialog.isShowingDialog()){
				// Not cancelable, so the user can leave only through the dialog's own button.
				resolvedDialog.setCancelable(false);
				resolvedDialog.show(getFragmentManager(), "alertResolved");
			}
			
		}else{
			// A null data object ends the whole activity rather than showing an empty page.
			getActivity().finish();
		}
		
	}
	
	
	@Override
	public void componentStateRetrived(RetrieveComponentStateAsynTask.ComponentType type, RetrieveComponentStateAsynTask.ComponentState state) {
		this.componentType = type;
		this.componentState = state;			
		renderComponentState();  
	}
	
	
	
	/**
	 * On success the state is fetched again, so the icon and button reflect the new state. A
	 * failed action shows the component state error. The alert list is refreshed in every case.
	 */
	@Override
	public void componentStateChanged(Boolean success) {
		// Success is tested first, so a failed change reports the component error even when
		// offline; a successful one re-fetches the state, and the state spinner stays up until
		// that arrives.
		if(success && utils.isConnected(getActivity().getApplicationContext())){
			dataService.getComponentService().getComponentState(Integer.parseInt(alert.getComponentInfo().getId()));
		}else if(!success){
			internalErrorWhileProcessingComponent();
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
		
		// Refreshes the alert list whatever the outcome.
		updatePageData();
	}

	@Override
	public void internalErrorWhileProcessingComponent() {
		((TabActivity)getActivity()).serverError(getString(R.string.exception_component_state_error_message), getString(R.string.exception_component_state_error_title));
	}
	
	
	/**
	 * A dismissed alert is reactivated at once without confirmation. Otherwise threshold alerts,
	 * and alerts without a known mnemonic since isThreshold defaults to true, get a suspension
	 * period dialog; the rest get a yes/no confirmation. The dialogs answer through
	 * suspensionPeriodDialogOnYesClick or confirmDismissActionOnYesClick.
	 */
	public void onDismissClicked(){
		if(utils.isConnected(getActivity().getApplicationContext())){
			if(alert.getState().equals(Alert.State.USER_DISMISSED)){
				AppGoogleAnalytics.sendEvent("UserInteraction", "Change alert state", "Reactivate", null);
				dataService.getAlertDataService().reactivateAlert(alert);
				// The spinner replaces the button until alertsUpdated delivers the next list.
				dismissProgressBar.setVisibility(View.VISIBLE);
				dismissButton.setVisibility(View.INVISIBLE);
				
			}else{
				boolean isThreshold = alert.getAlertMnemonicEnum() != null ? 
						alert.getAlertMnemonicEnum().isThreshold() : true;
				
				DialogFragment df;
				if(isThreshold){
					df = new SuspensionPeriodDialog();
					df.setCancelable(false);
				    df.show(getFragmentManager(), "suspendPeriod");
				}else{
					df = new ConfirmDismissActionDialog();
					df.setCancelable(false);
				    df.show(getFragmentManager(), "dismissAction");
				}
			}
		}else{
			// The click paths set this flag before the no-connection call; the dialog callbacks
			// below call noInternetConnection without it.
			ActivityUtils.setNeedsToNotifyNoNetwork(true);
			((TabActivity)getActivity()).noInternetConnection();
		}
	}
		
	

	@Override
	public void confirmDismissActionOnYesClick(DialogFragment dialog) {
		if(utils.isConnected(getActivity().getApplicationContext())){
			AppGoogleAnalytics.sendEvent("UserInteraction", "Change alert state", "Dismiss", null);
			dataService.getAlertDataService().dismissAlert(alert, 1);
			dismissProgressBar.setVisibility(View.VISIBLE);
			dismissButton.setVisibility(View.INVISIBLE);
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
	}

	@Override
	public void suspensionPeriodDialogOnYesClick(int suspendPeriod) {
		if(utils.isConnected(getActivity().getApplicationContext())){
			AppGoogleAnalytics.sendEvent("UserInteraction", "Change alert state", "Dismiss", null);
			dataService.getAlertDataService().dismissAlert(alert, suspendPeriod);
			dismissProgressBar.setVisibility(View.VISIBLE);
			dismissButton.setVisibility(View.INVISIBLE);
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
	}
	
	/**
	 * Analytics is sent even when offline. With alerts A, B, C and B shown (index 1), the detail
	 * id becomes A's; populatePageData then renders A from the cached list and requests a refresh,
	 * and the scroll view returns to the top. At index 0 nothing happens.
	 */
	public void viewPreviousAlertClick(){
		AppGoogleAnalytics.sendEvent("UserInteraction", "Navigate Details", "Previous", null);
		if(utils.isConnected(getActivity().getApplicationContext())){
			AlertsJson alertsJson = dataService.getAlertDataService().getCurrentAlerts();
			
			if(alertsJson.getData()!=null && alertsJson.getData().getAlerts()!=null){				
				int index = alertsJson.getData().getAlerts().indexOf(alert);
				if(index != 0){
					((TabActivity)getActivity()).setCurrentAlertDetailId(alertsJson.getData().getAlerts().get(index - 1).getId());
					populatePageData();
					((ScrollView)getActivity().findViewById(R.id.alertDetail_scrollContainer)).fullScroll(View.FOCUS_UP);
				}
			}
		}else{
			ActivityUtils.setNeedsToNotifyNoNetwork(true);
			((TabActivity)getActivity()).noInternetConnection();
		}
	}

	/**
	 * Mirrors viewPreviousAlertClick: with A, B, C and C shown, index 2 equals getAlertCount() -
	 * 1, so nothing happens; from B the detail id moves to C.
	 */
	public void viewNextAlertClick(){
		AppGoogleAnalytics.sendEvent("UserInteraction", "Navigate Details", "Next", null);
		if(utils.isConnected(getActivity().getApplicationContext())){
			AlertsJson alertsJson = dataService.getAlertDataService().getCurrentAlerts();
			
			if(alertsJson.getData()!=null && alertsJson.getData().getAlerts()!=null){				
				int index = alertsJson.getData().getAlerts().indexOf(alert);
				if(index != alertsJson.getData().getAlertCount() - 1){
					((TabActivity)getActivity()).setCurrentAlertDetailId(alertsJson.getData().getAlerts().get(index + 1).getId());
					populatePageData();
					((ScrollView)getActivity().findViewById(R.id.alertDetail_scrollContainer)).fullScroll(View.FOCUS_UP);
				}
			}
		}else{
			ActivityUtils.setNeedsToNotifyNoNetwork(true);
			((TabActivity)getActivity()).noInternetConnection();
		}
	}

	/**
	 * Web services are always restarted; a stopped, stopping or failed component is started; any
	 * other state, including null before the first report, is stopped. renderComponentState labels
	 * the button by the same rule, so the dialog matches the label. The action travels to the
	 * dialog as its enum name.
	 */
	public void onComponentStateButtonClicked(){
		if(utils.isConnected(getActivity().getApplicationContext())){
			SetComponentStateAsynTask.ComponentAction action;
			if(componentType == RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE){
				action = SetComponentStateAsynTask.ComponentAction.RESTART;
			}else if(componentState == RetrieveComponentStateAsynTask.ComponentState.STOPPED ||
					 componentState == RetrieveComponentStateAsynTask.ComponentState.STOPPING ||
					 componentState == RetrieveComponentStateAsynTask.ComponentState.ERROR){
				
				action = SetComponentStateAsynTask.ComponentAction.START;
			}else{
				action = SetComponentStateAsynTask.ComponentAction.STOP;
			}
			
			DialogFragment df = new ConfirmComponentStateChange();
			
			 Bundle args = new Bundle();
			 args.putString(ConfirmComponentStateChange.ACTION_KEY, action.name());
			 args.putString(ConfirmComponentStateChange.COMPONENT_NAME_KEY, alert.getComponentInfo().getName());
			 df.setArguments(args);
		 	 
		     df.setCancelable(false);
		     df.show(getFragmentManager(), "changeComponent");
	     }else{
	    	 ActivityUtils.setNeedsToNotifyNoNetwork(true);
	    	 ((TabActivity)getActivity()).noInternetConnection();
	     }
	}

	@Override
	public void confirmComponentStateChangeDialogOnYesClick(DialogFragment dialog) {
		// The analytics label is the button's current text, which renderComponentState set from
		// the same state rule.
		AppGoogleAnalytics.sendEvent("UserInteraction", "Change component state", componentStateButton.getText().toString(), null);
		
		if(utils.isConnected(getActivity().getApplicationContext())){
			ConfirmComponentStateChange componentDialog = (ConfirmComponentStateChange)dialog;
			// The action is read back from the dialog's arguments instead of being recomputed, so
			// a state report arriving between click and confirm does not change what is sent.
			changeComponentState(SetComponentStateAsynTask.ComponentAction.valueOf(componentDialog.getAction()));
			dialog.dismiss();
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void renderPage(){
        
		((ImageView) getActivity().findViewById(R.id.alertDetailLogo)).setImageResource(utils.getAlertIcon(alert));
		((TextView) getActivity().findViewById(R.id.alertDetail_component)).setText(alert.getComponentInfo().getName() == null ? 
				getString(R.string.common_rhapsody_engine) : alert.getComponentInfo().getName());
		
		((TextView) getActivity().findViewById(R.id.alertDetailDate)).setText(DateFormatter.formatTime(alert.getTimestamp().toDate()));
		((TextView) getActivity().findViewById(R.id.alertDetailState)).setText(alert.getState().getStateStringId());
		String displayName;
		if(alert.getAlertMnemonicEnum() == null){
			displayName = alert.getAlertMnemonicFormattedTitle();
		}else{
			displayName = alert.getAlertMnemonicEnum().getDisplayName();
		}
		((TextView) getActivity().findViewById(R.id.alertDetailIssueType)).setText(displayName);        
		((TextView) getActivity().findViewById(R.id.alertDetailDescription)).setText(alert.getDescription());
		
		String pathName = alert.getComponentInfo().getFolderPath();
		
		if(pathName!=null&&!pathName.equals("")){
			 getActivity().findViewById(R.id.alertDetail_path).setVisibility(View.VISIBLE);
			 ((TextView) getActivity().findViewById(R.id.alertDetail_path)).setText(pathName);
		}else{
			getActivity().findViewById(R.id.alertDetail_path).setVisibility(View.GONE);
		}
		
		if(alert.getState().equals(Alert.State.USER_DISMISSED)){
			dismissButton.setText(getResources().getString(R.string.alert_detail_reactivate_alert));
		}else{
			dismissButton.setText(getResources().getString(R.string.alert_detail_dismiss_alert));
		}
		
		getActivity().findViewById(R.id.alertDetail_loading).setVisibility(View.GONE);  
		getActivity().findViewById(R.id.alertDetail).setVisibility(View.VISIBLE);
		
		// Replaced on each render; the handler reads alert, engineUrl and enginePort when clicked,
		// so it always links the alert shown at that moment.
		openConsoleInBrowserLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppGoogleAnalytics.sendEvent("UserInteraction", "Open WMC in mobile browser", null, null);
				String url = "";

				// Alerts without a known mnemonic fall back to the engine status page
				RetrieveComponentStateAsynTask.ComponentType eventType = alert.getAlertMnemonicEnum() == null ?
						null : alert.getAlertMnemonicEnum().getEventType();

				// The page is chosen by the mnemonic's event type; with component id 12, a ROUTE
				// alert opens /rhapsody/component/route/ViewRoute.action?id=route-12 over https on
				// the stored host and port.
				if (eventType == RetrieveComponentStateAsynTask.ComponentType.SYSTEM) {
					url = "https://" + engineUrl + ":" + enginePort
							+ "/rhapsody/status/ViewSystemMonitor.action";
				} else if (eventType == RetrieveComponentStateAsynTask.ComponentType.ROUTE) {
					url = "https://" + engineUrl
							+ ":"
							+ enginePort
							+ "/rhapsody/component/route/ViewRoute.action?id=route-"
							+ alert.getComponentInfo().getId();
				} else if (eventType == RetrieveComponentStateAsynTask.ComponentType.COMMPOINT) {
					url = "https://"
							+ engineUrl
							+ ":"
							+ enginePort
							+ "/rhapsody/component/communicationpoint/ViewCommunicationPoint.action?id=commpoint-"
							+ alert.getComponentInfo().getId();
				} else if (eventType == RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE) {
					url = "https://" + engineUrl + ":" + enginePort
							+ "/rhapsody/component/webservice/ViewWebService.action?id=webservice-"
							+ alert.getComponentInfo().getId();
				} else {
					url = "https://" + engineUrl + ":" + enginePort
							+ "/rhapsody/status/ViewEngineStatus.action";
				}

				// ACTION_VIEW lets the device's browser or another handler of the URL open the
				// page.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
	}
	
	/**
	 * Sends the change with the component type last reported, then hides the button behind the
	 * state spinner; a fresh state report or the server error dialog brings them back.
	 */
	private void changeComponentState(SetComponentStateAsynTask.ComponentAction action){
		if(utils.isConnected(getActivity().getApplicationContext())){
			dataService.getComponentService().setComponentState(Integer.parseInt(alert.getComponentInfo().getId()), componentType, action);
			stateProgressBar.setVisibility(View.VISIBLE);
			componentStateButton.setVisibility(View.INVISIBLE);
		}else{
			((TabActivity)getActivity()).noInternetConnection();
		}
	}
	
	
	/**
	 * Ends the state spinner and sets icon, button visibility, enabled flag and label from
	 * componentState and componentType. It ends by enabling navigation, so every render also
	 * refreshes prev and next.
	 */
	private void renderComponentState(){
		stateProgressBar.setVisibility(View.GONE);
		
		if (alert.getComponentInfo().getName() == null) {
			componentStateImageView.setVisibility(View.GONE);
			componentStateButton.setVisibility(View.GONE);
		} else {
			componentStateImageView.setVisibility(View.VISIBLE);
			switch (componentState){
				case RUNNING:
					componentStateImageView.setImageResource(R.drawable.component_running);
					componentStateButton.setVisibility(View.VISIBLE);
					break;
				case RETRYING:
					componentStateImageView.setImageResource(R.drawable.component_connecting);
					componentStateButton.setVisibility(View.VISIBLE);
					break;
				case STOPPED:	
				case STOPPING:				
					componentStateImageView.setImageResource(R.drawable.component_stopped);
					componentStateButton.setVisibility(View.VISIBLE);
					break;
				case ERROR:
					componentStateImageView.setImageResource(R.drawable.component_stopped_error);
					componentStateButton.setVisibility(View.VISIBLE);
					break;
				case STARTING:	
				case INITIALIZING:	
					componentStateImageView.setImageResource(R.drawable.component_no_connection);
					componentStateButton.setVisibility(View.VISIBLE);
					break;
				case NOT_CONFIGURED:
					componentStateImageView.setImageResource(R.drawable.component_not_configured);
					componentStateButton.setVisibility(View.INVISIBLE);
					break;
				// DELETED and any other unlisted state hide the icon and leave the button's
				// visibility as it was.
				default:
					componentStateImageView.setVisibility(View.INVISIBLE);
					break;
			}
		
			// Both states disable the button; other states keep it enabled and set the label by
			// the same rule onComponentStateButtonClicked uses to pick the action.
			if(componentState == RetrieveComponentStateAsynTask.ComponentState.NOT_CONFIGURED || componentState == RetrieveComponentStateAsynTask.ComponentState.DELETED){
				componentStateButton.setEnabled(false);
			}else{
				if(componentType == RetrieveComponentStateAsynTask.ComponentType.WEBSERVICE){
					componentStateButton.setText(R.string.alert_details_component_restart_label);
					componentStateButton.setEnabled(true);
				}else{
					if(componentState == RetrieveComponentStateAsynTask.ComponentState.STOPPED || 
					   componentState == RetrieveComponentStateAsynTask.ComponentState.STOPPING ||
					   componentState == RetrieveComponentStateAsynTask.ComponentState.ERROR){
						componentStateButton.setText(R.string.alert_details_component_start_label);
						componentStateButton.setEnabled(true);
					}else{
						componentStateButton.setText(R.string.alert_details_component_stop_label);
						componentStateButton.setEnabled(true);
					}
				}
			}	
		}
       
        setNavButtonState();
	}
	
	
	/**
	 * Each missing right undoes the UI of the request it blocked, and several can apply together:
	 * no view right leaves for the dashboard tab, no state-change right re-renders the component
	 * state to drop the spinner, and no alert-change right restores the dismiss button.
	 */
	@Override
	public void accessRightsDialogOnClick(DialogFragment dialog) {
		NoAccessRightsDialog rightsDialog = (NoAccessRightsDialog) dialog;

		if (rightsDialog.getRights().contains(NoAccessRightsDialog.AccessRight.VIEW_ALERTS)) {
			((TabActivity) getActivity()).goToTab(TabActivity.TAB_DASHBOARD);
		}
		if (rightsDialog.getRights().contains(NoAccessRightsDialog.AccessRight.SET_COMPONENT_STATE)) {
			renderComponentState();
		}
		if (rightsDialog.getRights().contains(NoAccessRightsDialog.AccessRight.CHANGE_ALERTS)) {
			dismissProgressBar.setVisibility(View.INVISIBLE);
			dismissButton.setVisibility(View.VISIBLE);
		}

		dialog.dismiss();
	}
	
	
	@Override
	public void errorResponse() {
		logout();
	}
	
	@Override
	public void serverErrorDialogOnClick(DialogFragment dialog) {
		// Re-renders so widgets hidden while a request was pending are shown again after a server
		// error. Before the alert or its first state arrives there is nothing to render;
		// alertsUpdated and componentStateRetrived render them when they come.
		if (alert != null)
			renderPage();
		if (componentState != null)
			renderComponentState();
	}
	
	@Override
	public void alertsInitialized() {
	}
	
	
	@Override
	public void newBackgroundUnreadAlerts(int unreadAlerts) {
		((TabActivity) getActivity()).showAlertIndicator(unreadAlerts);
	}

	
}
