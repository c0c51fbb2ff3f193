/*
 * An immutable holder for a component's id, name and folder path, exposed through plain getters.
 * Any of them may be null, because the constructor accepts whatever it is given. AlertListTab
 * shows getName in each alert row.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

/**
 * The component an alert or an error queue message belongs to: its id, name and folder path.
 * Fields are final and set only by the constructor, or filled by Gson from the engine's JSON.
 */
public class ComponentInfo {

	private final String id;
	private final String name;
	private final String folderPath;

	public ComponentInfo(String id, String name, String folderPath) {
		this.id = id;
		this.name = name;
		this.folderPath = folderPath;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFolderPath() {
		return folderPath;
	}

}
