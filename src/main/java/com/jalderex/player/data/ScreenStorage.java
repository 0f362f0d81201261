/*
 * Keeps the player's persistent state as keys in one private SharedPreferences file: the server
 * URL override, the watchdog, boot and launch-delay settings, the raw player-settings JSON, the
 * pairing fields, the cached playlist JSON and a device id. Every write goes through apply(), so
 * later reads through the same preferences see it at once while the disk write runs in the
 * background. Each getter supplies its own default when a key is absent: null for strings, false
 * for the watchdog and paired flags, true for auto boot and 0 for the launch delay.
 */
package com.jalderex.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The player's saved settings, pairing and playlist, in one SharedPreferences file.
 * Written in Java so that Kotlin callers may use both the property and the getter form.
 */
public class ScreenStorage {

    /**
     * File name of the preferences; renaming it or any key below leaves values already saved on a
     * device unread.
     */
    private static final String PREFS = "screen_storage";
    private static final String KEY_SERVER_URL = "server_url_override";
    private static final String KEY_WATCHDOG = "watchdog_enabled";
    private static final String KEY_PLAYER_SETTINGS = "player_settings_json";
    private static final String KEY_AUTO_BOOT = "auto_boot_enabled";
    private static final String KEY_FORCE_RESTART = "force_restart_enabled";
    private static final String KEY_LAUNCH_DELAY = "launch_delay_seconds";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PAIRED = "paired";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_PLAYLIST = "playlist_json";

    private final SharedPreferences prefs;

    public ScreenStorage(Context context) {
        // The application context is used, so a storage made from an activity holds no reference
        // to it; every instance, whatever context made it, reads and writes the same file, which
        // is how the bridges and tests see each other's writes.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getServerUrlOverride() {
        return prefs.getString(KEY_SERVER_URL, null);
    }

    public void setServerUrlOverride(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getAuthToken() {
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }

    public boolean isWatchdogEnabled() {
        return prefs.getBoolean(KEY_WATCHDOG, false);
    }

    public void setWatchdogEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_WATCHDOG, enabled).apply();
    }

    public String getPlayerSettingsJson() {
        return prefs.getString(KEY_PLAYER_SETTINGS, null);
    }

    public void savePlayerSettingsJson(String json) {
        prefs.edit().putString(KEY_PLAYER_SETTINGS, json).apply();
    }

    /** On when never set: a kiosk starts on boot. */
    public boolean isAutoBootEnabled() {
        return prefs.getBoolean(KEY_AUTO_BOOT, true);
    }

    public void setAutoBootEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_BOOT, enabled).apply();
    }

    public void setForceRestartEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FORCE_RESTART, enabled).apply();
    }

    /**
     * Zero when never saved; BootStartTest saves 5 and sees the player start only once five
     * seconds have passed.
     */
    public int getLaunchDelaySeconds() {
        return prefs.getInt(KEY_LAUNCH_DELAY, 0);
    }

    public void setLaunchDelaySeconds(int seconds) {
        prefs.edit().putInt(KEY_LAUNCH_DELAY, seconds).apply();
    }

    /** Made once, then kept. */
    public synchronized String getOrCreateDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        // The method is synchronized, so on one instance the read, check and write act as one step
        // and two threads cannot each store a different id; the first call saves a random UUID and
        // later calls read it back.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public boolean isPaired() {
        return prefs.getBoolean(KEY_PAIRED, false);
    }

    /**
     * The flag, name and token share one editor and one apply, so they are committed together; a
     * null name or token removes that key, as putString with null does.
     */
    public void setPaired(boolean paired, String screenName, String authToken) {
        prefs.edit()
                .putBoolean(KEY_PAIRED, paired)
                .putString(KEY_SCREEN_NAME, screenName)
                .putString(KEY_AUTH_TOKEN, authToken)
                .apply();
    }

    /**
     * The keys are removed rather than set to false, so isPaired falls back to its false default
     * and the name and token to null; the device id and cached playlist are untouched.
     */
    public void clearPairing() {
        prefs.edit()
                .remove(KEY_PAIRED)
                .remove(KEY_SCREEN_NAME)
                .remove(KEY_AUTH_TOKEN)
                .apply();
    }

    public String getScreenName() {
        return prefs.getString(KEY_SCREEN_NAME, null);
    }

    public String getPlaylistJson() {
        return prefs.getString(KEY_PLAYLIST, null);
    }

    public void savePlaylistJson(String json) {
        prefs.edit().putString(KEY_PLAYLIST, json).apply();
    }
}
