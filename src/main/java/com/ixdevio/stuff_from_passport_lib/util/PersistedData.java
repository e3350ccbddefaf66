/*
 * Reads and writes app settings in the default SharedPreferences: hint flags, counters, banner
 * state, login details, cookies and a registration id. Getters read the stored preferences
 * directly. Each put, set, reset or increment method only stages a change on one shared editor and
 * returns this, so calls can be chained. Nothing is saved until commit runs, and each instance
 * gets its preferences from PassportApplication.getContext().
 */
package com.ixdevio.stuff_from_passport_lib.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class PersistedData 
{
	public static PersistedData makePersistedData()
	{
		return new PersistedData();
	}

	public void commit()
	{
		// Writes every change staged on this instance's editor in one synchronous step. The
		// boolean result of commit is not returned to the caller.
		editor.commit();
	}

	private final SharedPreferences prefs;
	/**
	 * Created once per instance, so every setter on the same object adds to one batch. Separate
	 * instances have separate editors and separate batches.
	 */
	private final SharedPreferences.Editor editor;

	public PersistedData()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(PassportApplication.getContext());
		editor = prefs.edit();
	}

	/**
	 * Stored values live under these literal keys. Renaming a key makes values saved under the old
	 * name read back as the default.
	 */
	private static final String HINT_LAST_TRIGGER_TIME = 	"com.ixdevio.pref.tt_hltt";
	private static final String HINT_SEEN_PODS_COUNT	 = 		"com.ixdevio.pref.tt_hspc";
	private static final String HINT_HAS_SEEN_ADD_POD = 		"com.ixdevio.pref.tt_has_seen_addPod";
	private static final String HINT_HAS_SEEN_CONFIG_MOD = 	"com.ixdevio.pref.tt_has_seen_config_mod";
	private static final String HINT_HAS_SEEN_SHARE_POD = 	"com.ixdevio.pref.tt_has_seen_share_pod";
	private static final String HINT_HAS_SEEN_FOLLOW_POD = 	"com.ixdevio.pref.tt_has_seen_follow_pod";
	private static final String HINT_HAS_SEEN_MOD_TYPES = 	"com.ixdevio.pref.tt_has_seen_mod_types";

	public long getLastShareHintTriggerTime()
	{
		// Returns 0 until a time has been committed.
		return prefs.getLong(HINT_LAST_TRIGGER_TIME, 0);
	}

	public PersistedData setLastShareHintTriggerTime(long i)
	{
		editor.putLong(HINT_LAST_TRIGGER_TIME, i);
		return this;
	}

	public int getSeenPodsCount()
	{
		return prefs.getInt(HINT_SEEN_PODS_COUNT, 0);
	}

	public PersistedData setSeenPodsCount(int count)
	{
		editor.putInt(HINT_SEEN_PODS_COUNT, count);
		return this;
	}

	public PersistedData incrementSeenPodsCount()
	{
		// Reads the committed value, not the editor's pending one. Two increments from a committed
		// 5 before commit therefore store 6, not 7.
		int current = getSeenPodsCount();
		editor.putInt(HINT_SEEN_PODS_COUNT, current + 1);
		return this;
	}

	public boolean getHintHasSeenAddPod()
	{
		return prefs.getBoolean(HINT_HAS_SEEN_ADD_POD, false);
	}

	public PersistedData putHintHasSeenAddPod(boolean b)
	{
		editor.putBoolean(HINT_HAS_SEEN_ADD_POD, b);
		return this;
	}

	public boolean getHintHasSeenModTypes()
	{
		return prefs.getBoolean(HINT_HAS_SEEN_MOD_TYPES, false);
	}

	public PersistedData putHintHasSeenModTypes(boolean b)
	{
		editor.putBoolean(HINT_HAS_SEEN_MOD_TYPES, b);
		return this;
	}

	public boolean getHintHasSeenConfigMod()
	{
		return prefs.getBoolean(HINT_HAS_SEEN_CONFIG_MOD, false);
	}

	public PersistedData putHintHasSeenConfigMod(boolean b)
	{
		editor.putBoolean(HINT_HAS_SEEN_CONFIG_MOD, b);
		return this;
	}

	public boolean getHintHasSeenSharePod()
	{
		return prefs.getBoolean(HINT_HAS_SEEN_SHARE_POD, false);
	}

	public PersistedData putHintHasSeenSharePod(boolean b)
	{
		editor.putBoolean(HINT_HAS_SEEN_SHARE_POD, b);
		return this;
	}

	public boolean getHintHasSeenFollowPod()
	{
		return prefs.getBoolean(HINT_HAS_SEEN_FOLLOW_POD, false);
	}

	public PersistedData putHintHasSeenFollowPod(boolean b)
	{
		editor.putBoolean(HINT_HAS_SEEN_FOLLOW_POD, b);
		return this;
	}

	private static final String RUN_COUNT = "com.ixdevio.pref.run_count";
	private static final String GCM_REG_ID = "com.ixdevio.pref.gcmregid";

	/**
	 * Caps both the run count and the collection view count. For example, a stored 3 stays at
	 * min(3 + 1, 3) = 3.
	 */
	private final int maxRunCount = 3; 
	public int getRunCount()
	{
		return prefs.getInt(RUN_COUNT, 0);
	}

	public PersistedData resetRunCount()
	{
		editor.putInt(RUN_COUNT, 0);
		return this;
	}

	public PersistedData incrementRunCount()
	{
		int current = getRunCount();
		editor.putInt(RUN_COUNT, Math.min(current + 1, maxRunCount));
		return this;
	}

	private static final String COLLECTIONS_VIEW_COUNT = "com.ixdevio.pref.cv_count";
	public int getCollectionViewCount()
	{
		return prefs.getInt(COLLECTIONS_VIEW_COUNT, 0);
	}

	/**
	 * Stages a reset of the collection view count to 0.
	 */
	public PersistedData COLLECTIONS_VIEW_COUNT()
	{
		editor.putInt(COLLECTIONS_VIEW_COUNT, 0);
		return this;
	}

	public PersistedData incrementCollectionViewCount()
	{
		int current = getCollectionViewCount();
		editor.putInt(COLLECTIONS_VIEW_COUNT, Math.min(current + 1, maxRunCount));
		return this;
	}


	private static final String SHOULD_LOG_IN = "com.ixdevio.pref.should_log_in";
	public boolean getShouldLogIn()
	{
		return prefs.getBoolean(SHOULD_LOG_IN, false);
	}

	public PersistedData putShouldLogIn(boolean ret)
	{
		editor.putBoolean(SHOULD_LOG_IN, ret);
		return this;
	}

	private static final String ALBUM_BANNER_DISMISSED = "com.ixdevio.pref.album_banner_dismissed";
	public boolean getAlbumBannerDismissed()
	{
		return prefs.getBoolean(ALBUM_BANNER_DISMISSED, false);
	}

	public PersistedData putAlbumBannerDismissed(boolean ret)
	{
		editor.putBoolean(ALBUM_BANNER_DISMISSED, ret);
		return this;
	}

	private static final String BANNER_DISMISSED = "com.ixdevio.pref.banner_dismissed";
	public boolean getBannerDismissed()
	{
		return prefs.getBoolean(BANNER_DISMISSED, false);
	}

	public PersistedData putBannerDismissed(boolean ret)
	{
		editor.putBoolean(BANNER_DISMISSED, ret);
		return this;
	}

	private static final String LAST_USERNAME = "com.ixdevio.pref.should_last_username";
	public String getLastUserName()
	{
		// Returns an empty string, not null, when no username has been committed; the password and
		// registration id getters do the same.
		return prefs.getString(LAST_USERNAME, "");
	}

	public PersistedData putLastUsername(String username)
	{
		editor.putString(LAST_USERNAME, username);
		return this;
	}

	private static final String LAST_PASSWORD = "com.ixdevio.pref.should_last_password";
	public String getLastPassword()
	{
		return prefs.getString(LAST_PASSWORD, "");
	}

	public PersistedData putLastPassword(String password)
	{
		editor.putString(LAST_PASSWORD, password);
		return this;
	}

	private static final String AUTH_COOKIES = "com.ixdevio.pref.auth_cookie";
	public Set<String> getAuthCookies()
	{
		// Returns a new empty HashSet when no cookies are stored, so callers never receive null
		// from this getter.
		return prefs.getStringSet(AUTH_COOKIES, new HashSet<String>());
	}

	public PersistedData putAuthCookies(Set<String> cookies)
	{
		editor.putStringSet(AUTH_COOKIES, cookies);
		return this;
	}

	public String getGcmRegistratioId()
	{
		return prefs.getString(GCM_REG_ID, "");
	}

	public PersistedData putGcmRegistratioId(String regId)
	{
		editor.putString(GCM_REG_ID, regId);
		return this;
	}
}
