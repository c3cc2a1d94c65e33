/*
 * Immutable bundle of messenger settings that toJson turns into JSON through the shared Gson
 * instance from GsonUtils. Gson reads instance fields directly rather than getters. So the route
 * constant and the fields without getters (name, password, year, apiFairId, configUrl) are written
 * along with the rest. The colors are stored as int values.
 */
package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.GsonUtils;

public class MessengerConfig {

	/**
	 * A final instance field rather than a static one, so Gson serializes it with the others.
	 */
	private final String route = "connect";

	private final String title;
	private final String currentLang;
	private final String buildType;
	private final String accountId;
	private final int primary_color;
	private final int primary_fore_color;
	private final int highlight_color;
	private final String name;
	private final String password;
	private final int year;
	private final String apiFairId;
	private final String configUrl;

	public MessengerConfig(String title, String currentLang, String buildType, String accountId, int primaryColor, int primary_fore_color, int highlight_color, String name, String password, int year, String apiFairId, String configUrl) {
		this.title = title;
		this.currentLang = currentLang;
		this.buildType = buildType;
		this.accountId = accountId;
		this.primary_color = primaryColor;
		this.primary_fore_color = primary_fore_color;
		this.highlight_color = highlight_color;
		this.name = name;
		this.password = password;
		this.year = year;
		this.apiFairId = apiFairId;
		this.configUrl = configUrl;
	}

	public String getRoute() {
		return route;
	}

	public String getAccountId() {
		return accountId;
	}

	public int getPrimaryColor() {
		return primary_color;
	}

	public int getPrimaryForeColor() {
		return primary_fore_color;
	}

	public int getHighlightColor() {
		return highlight_color;
	}

	public String getTitle() {
		return title;
	}

	public String getCurrentLang() {
		return currentLang;
	}

	public String getBuildType() {
		return buildType;
	}

	public String toJson() {
		return GsonUtils.getInstance().toJson(this);
	}
}
