/*
 * Immutable sort option holding a key, a label to display and whether it is currently checked, all
 * fixed at construction.
 */
package com.misalia.messefrankfurt.model;

public class SortItem {

	private final String key;
	private final String displayName;
	private final boolean checked;

	public SortItem(String key, String displayName, boolean checked) {
		this.displayName = displayName;
		this.key = key;
		this.checked = checked;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getKey() {
		return key;
	}

	public boolean isChecked() {
		return checked;
	}

}
