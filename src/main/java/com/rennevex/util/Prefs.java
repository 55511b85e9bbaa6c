/*
 * Wraps one private SharedPreferences file with generic string, long and int accessors. It adds
 * helpers for the login token, server URL, first-activation flag, flow level, resources version
 * and last access time. Every write uses apply, so the in-memory value changes at once while the
 * disk write happens in the background.
 */
package com.rennevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class Prefs {

    public static final String KEY_TOKEN = "token";
    public static final String KEY_SERVER_URL = "server.url";
    private static final String KEY_FLOW_LEVEL = "task.level";
    private static final String KEY_LAST_ACCESS_TIME = "last.access.time";
    private static final String KEY_FIRST_ACTIVATION = "first.activation";
    private static final String KEY_TASKS_RESOURCES_VERSION = "tasks.resourcesVersion";
    public static final String KEY_CURRENT_SERVER_URL = "current.server.url";
    public static final String KEY_INITIAL_FLOW = "initial.flow";
    public static final String KEY_REFERRER_ID = "referrer.id";

    public static final String PERSISTENCE_TOKEN = "flow.persistence";


    private static final String FILE_PREF = "preferences.prefs";
    private SharedPreferences sharedPrefs;

    private final static Logger log = Logger.getLogger(Prefs.class);

    public Prefs(Context context) {
        sharedPrefs = context.getSharedPreferences(FILE_PREF, Context.MODE_PRIVATE);
    }


    /**
     * Logs only the key, not the value, unlike the numeric overloads below.
     */
    public void put(String what, String value) {
        log.d("put: " + what);
        sharedPrefs.edit().putString(what, value).apply();
    }

    public void put(String what, Long val) {
        log.d("put: " + what + ": " + val);
        sharedPrefs.edit().putLong(what, val).apply();
    }

    public void put(String what, Integer val) {
        log.d("put: " + what + ": " + val);
        sharedPrefs.edit().putInt(what, val).apply();
    }

    public String get(String what, String defaultVal) {
        return sharedPrefs.getString(what, defaultVal);
    }

    public int getInt(String what, int defaultVal) {
        return sharedPrefs.getInt(what, defaultVal);
    }

    public void remove(String what) {
        sharedPrefs.edit().remove(what).apply();
    }

    public void removeAll() {
        sharedPrefs.edit().clear().apply();
    }

    public void updateLastAccessTime() {
        put(KEY_LAST_ACCESS_TIME, System.currentTimeMillis());
    }

    public long getLastAccessTime() {
        return sharedPrefs.getLong(KEY_LAST_ACCESS_TIME, 0);
    }

    public int getTasksResourceVersion() {
        return sharedPrefs.getInt(KEY_TASKS_RESOURCES_VERSION, 0);
    }

    /**
     * Reads true until setActivated stores false, so a fresh install, or one after removeAll,
     * counts as a first activation.
     */
    public boolean getFirstActivation() {
        return sharedPrefs.getBoolean(KEY_FIRST_ACTIVATION, true /*default*/);
    }

    /**
     * True when no server URL is stored or the stored one is empty.
     */
    public boolean isSelectServer() {
        return TextUtils.isEmpty(sharedPrefs.getString(KEY_SERVER_URL, null));
    }

    public void setServerUrl(String value) {
        sharedPrefs.edit().putString(KEY_SERVER_URL, value).apply();
    }

    public void setActivated() {
        sharedPrefs.edit().putBoolean(KEY_FIRST_ACTIVATION, false).apply();
    }

    public void resetFlowLevel() {
        sharedPrefs.edit().remove(KEY_FLOW_LEVEL).apply();
    }

    public int getFlowLevel() {
        return sharedPrefs.getInt(KEY_FLOW_LEVEL, 0);
    }

    /**
     * Reads the stored level, which defaults to 0, and writes it back plus one. resetFlowLevel
     * removes the key, so the next read is 0 again.
     */
    public void incFlowLevel() {
        int flowLevel = getFlowLevel();
        sharedPrefs.edit().putInt(KEY_FLOW_LEVEL, flowLevel + 1).apply();
    }

    public void setTasksResourcesVersion(int resourcesVersion) {
        sharedPrefs.edit().putInt(KEY_TASKS_RESOURCES_VERSION, resourcesVersion).apply();
    }

    /**
     * Builds a new Prefs on each call and reads the token from the same file.
     */
    public static String getToken(Context context) {
        return new Prefs(context).getToken();
    }

    public String getToken() {
        return get(KEY_TOKEN, null);
    }

    /**
     * Returns the first half of the token, rounding down for odd lengths: a 10-character token
     * gives 5 characters and a 7-character one gives 3.
     */
    public String getHalfToken() {
        String token = getToken();
        return token == null ? null : token.substring(0, token.length() / 2);
    }

    /**
     * Removes only the token; the server URL, flow level and all other keys stay.
     */
    public void logout() {
        remove(KEY_TOKEN);
    }
}
