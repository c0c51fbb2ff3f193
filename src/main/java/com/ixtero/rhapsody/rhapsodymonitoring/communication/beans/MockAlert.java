/*
 * A fixed-value Alert for code that needs an alert without a live source. The full constructor
 * passes every value to the Alert constructor and also keeps its own copy in private fields. The
 * overridden getters read only those private copies, and the setters change only them. After a
 * setter call, the getters here and whatever Alert stored itself can therefore differ. The
 * no-argument constructor builds one default alert.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import java.util.Collections;
import java.util.List;

import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.AlertData.Severity;

import org.joda.time.DateTime;

public class MockAlert extends Alert {

	/**
	 * Private copies read by the overridden getters below; they shadow whatever Alert keeps from
	 * the super call.
	 */
	private String id;
	private Mnemomic alertMnemonic;
	private String alertDescription;
	private Alert.State state;
	private AlertData.Severity severity;
	private DateTime timestamp;
	private List<Parameters> parameters;
	private ComponentInfo componentInfo;

	public MockAlert(String id, String alertMnemonic, String description, State state, Severity severity, DateTime timestamp, List<Parameters> parameters,
			ComponentInfo componentInfo) {
		super(id, alertMnemonic, description, state, severity, timestamp, parameters, componentInfo);
		this.id = id;
		// The string is converted with Mnemomic.valueOf, so it must be a value that method
		// accepts; getAlertMnemonic later returns the display name, not this string.
		this.alertMnemonic = Mnemomic.valueOf(alertMnemonic);
		this.alertDescription = description;
		this.state = state;
		this.severity = severity;
		this.timestamp = timestamp;
		this.parameters = parameters;
		this.componentInfo = componentInfo;
	}

	public MockAlert() {
		// The timestamp is the construction time, and the parameter list is the immutable
		// Collections.emptyList, so adding to what getParameters returns throws
		// UnsupportedOperationException.
		this("123", "TOO_MANY_MESSAGES_ON_ERROR_QUEUE", "description", Alert.State.ACTIVE, AlertData.Severity.ALARM, new DateTime(),
				Collections.<Parameters> emptyList(), new ComponentInfo("456", "ComponentName", "/folder/path"));
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getAlertMnemonic() {
		return alertMnemonic.getDisplayName();
	}

	public void setAlertMnemonic(Mnemomic alertMnemonic) {
		this.alertMnemonic = alertMnemonic;
	}

	@Override
	public String getDescription() {
		return alertDescription;
	}

	public void setAlertDescription(String alertDescription) {
		this.alertDescription = alertDescription;
	}

	@Override
	public Alert.State getState() {
		return state;
	}

	public void setState(Alert.State state) {
		this.state = state;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	@Override
	public DateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(DateTime timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public List<Parameters> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameters> parameters) {
		this.parameters = parameters;
	}

	@Override
	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public void setComponentInfo(ComponentInfo componentInfo) {
		this.componentInfo = componentInfo;
	}

}
