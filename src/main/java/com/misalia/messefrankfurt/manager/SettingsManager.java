/*
 * Wraps one private SharedPreferences file, opened lazily on first use, behind typed get and store
 * helpers keyed by the string constants declared here. Every store and removal opens its own
 * editor and calls commit(), so each write is persisted synchronously before the method returns.
 * Reads fall back to fixed defaults: null for strings, an empty set for string sets, 0 for
 * numbers, false for booleans and true for the nearby variant. resetTutorials and the consent
 * accessors are built on the same helpers.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsManager {

	/**
	 * The stored key string, not the constant name, decides which saved value is read, and
	 * resetTutorials writes an int under this one; editing a key string leaves data saved under
	 * the old string unreachable.
	 */
	public static final String KEY_VERSION_CODE_UPDATE = "version_name";

	public static final String KEY_NEARBY_FOREGROUND_ENABLED = "nearby_disable_foreground";

	public static final String KEY_NEARBY_NOTIFICATION = "nearby_notification";

	public static final String KEY_NEARBY_VIBRATION = "nearby_vibration";

	public static final String KEY_FAVORITES_TAB = "favorites_tab";
	
	public static final String KEY_NEARBY_DIALOG_SHOWN = "nearby_foreground";

	public static final String KEY_CURRENT_CONFIG = "current_config";

	public static final String KEY_TUTORIAL_HALLPLAN = "tutorial_hallplan";

	public static final String KEY_TUTORIAL_EXHIBITOR = "tutorial_exhibitor";

	public static final String KEY_TUTORIAL_SCANNER = "tutorial_scanner";

	public static final String KEY_TUTORIAL_NEAR = "tutorial_near";
	
	public static final String KEY_TUTORIAL_EVENTS = "tutorial_events";
	
	public static final String KEY_TUTORIAL_DOWNLOADS = "tutorial_downloads";

	public static final String KEY_NEXT_SHOW_PRESS_HALL_TIME = "next_show_press_hall_time";

	public static final String KEY_MYACCOUNT_USER = "myacount_user";

	public static final String KEY_MYACCOUNT_PWD = "myacount_pwd";
	
	public static final String KEY_MYACCOUNT_ACCOUNT_ID = "myacount_account_id";

	public static final String KEY_MYACCOUNT_LOGGED_IN = "myacount_loggedin";
	
	public static final String KEY_HAS_JOB_OFFERS = "has_job_offers";

	public static final String PREFERENCES = "messefrankfurt_preferences";

	public static final String KEY_VERSIONCODE = "versioncode";

	public static final String KEY_RATE_NEXT_TIME = "next_rate_time";

	public static final String KEY_RATE_APP_START = "rate_app_start";
	
	public static final String KEY_RATE_DASHBOARD_START = "rate_dashboard_start";
	
	public static final String KEY_TRACKING_DISABLED = "tracking_disabled";

	public static final String KEY_USERCENTRICS_CONSENT = "usercentrics_consent";

	private final Context mContext;
	/**
	 * Null until getSharedPreferences() first runs, then cached for the lifetime of this object.
	 */
	private SharedPreferences mPreferences;

	public SettingsManager(final Context context) {
		mContext = context;
	}

	/**
	 * With SharedPreferences, putting a null string is the same as removing the key, so a later
	 * getStringValue returns its default.
	 */
	public void storeStringValue(final String key, final String value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getStringValue(final String key) {
		return getStringValue(key, null);
	}

	public String getStringValue(final String key, String defaultValue) {
		return getSharedPreferences().getString(key, defaultValue);
	}

	public void storeStringSet(final String key, final Set<String> set) {
		final SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putStringSet(key, set);
		edit.commit();
	}

	/**
	 * A missing key yields a new empty HashSet rather than null, so callers can iterate it without
	 * a null check.
	 */
	public Set<String> getStringSet(final String key) {
		final Set<String> set = getSharedPreferences().getStringSet(key, null);
		if (set == null) {
			return new HashSet<>();
		}
		return set;
	}

	public boolean isStringValueInSet(final String key, final String value) {
		final Set<String> set = getSharedPreferences().getStringSet(key, null);
		return set != null && set.contains(value);
	}

	public void storeIntValue(final String key, final int value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void storeLongValue(final String key, final long value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public boolean getBooleanValue(final String key) {
		return getSharedPreferences().getBoolean(key, false);
	}
	
	/**
	 * Same lookup as getBooleanValue, but an absent key reads as true, so these flags count as on
	 * until false is stored.
	 */
	public boolean getNearbyBooleanValue(final String key) {
		return getSharedPreferences().getBoolean(key, true);
	}

	public void storeBooleanValue(final String key, final boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 both for a stored 0 and for an absent key; the two cannot be told apart here.
	 */
	public int getIntValue(final String key) {
		return getSharedPreferences().getInt(key, 0);
	}

	public long getLongValue(final String key) {
		return getSharedPreferences().getLong(key, 0);
	}

	/**
	 * Every accessor in this class goes through here, so all of them share the one PREFERENCES
	 * file opened in MODE_PRIVATE.
	 */
	private SharedPreferences getSharedPreferences() {
		if (mPreferences == null) {
			mPreferences = mContext.getSharedPreferences(PREFERENCES,
                    Context.MODE_PRIVATE);
		}
		return mPreferences;
	}

	/**
	 * Clears every key in the file, including the account and consent entries, in one committed
	 * edit.
	 */
	public void resetSettings() {
		final SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.clear();
		edit.commit();
	}
	
	public void removeKey(final String key) {
		final SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.remove(key);
		edit.commit();
	}

	/**
	 * Sets five tutorial flags and three onboarding flags to false and stores versionCode under
	 * KEY_VERSION_CODE_UPDATE; each helper commits on its own, so this makes nine separate writes.
	 */
	public void resetTutorials(final int versionCode) {
		storeBooleanValue(KEY_TUTORIAL_HALLPLAN, false);
		storeBooleanValue(KEY_TUTORIAL_EXHIBITOR, false);
		storeBooleanValue(KEY_TUTORIAL_SCANNER, false);
		storeBooleanValue(KEY_TUTORIAL_NEAR, false);
		storeBooleanValue(KEY_TUTORIAL_DOWNLOADS, false);
		storeIntValue(SettingsManager.KEY_VERSION_CODE_UPDATE, versionCode);
		// onboarding pages are shown again after a reset
		storeBooleanValue("onboarding_new_features", false);
		storeBooleanValue("onboarding_importain_data", false);
		storeBooleanValue("onboarding_questions", false);
	}

	/**
	 * Consents are kept as a string set, so their order and duplicates are not preserved; reading
	 * them back with no stored value gives an empty set.
	 */
	public void setUsercentricsConsents(final Set<String> consents) {
		storeStringSet(KEY_USERCENTRICS_CONSENT, consents);
	}

	public Set<String> getUsercentricsConsents() {
		return getStringSet(KEY_USERCENTRICS_CONSENT);
	}
}
