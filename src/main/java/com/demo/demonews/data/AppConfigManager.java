/*
 * Keeps one process-wide copy of a remote JSON config and answers typed questions about it. The
 * constructor reloads the last saved JSON from private preferences into a LiveData, `save`
 * replaces it and records the fetch time, and `isCacheStale` compares that time against a six-hour
 * window. Each accessor reads the LiveData's current value and tries a fixed list of top-level
 * keys or dot-separated paths in order, returning a default or null when none yields a usable
 * primitive. The private helpers swallow every exception, so a malformed or missing config never
 * throws to callers.
 */
package com.demo.demonews.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Remote JSON config, cached in SharedPreferences.
 *
 * Keep tolerant: we just store raw JSON and expose small helpers.
 */
public final class AppConfigManager {

    private static final String PREFS = "demo_news_remote_config";
    private static final String KEY_JSON = "json";
    /**
     * Written only by `save` and read only by `isCacheStale`; when it is absent the cache counts
     * as stale.
     */
    private static final String KEY_FETCHED_AT = "fetched_at";

    // Cached config older than this is considered stale.
    private static final long DEFAULT_CACHE_TTL_MS = 6 * 60 * 60 * 1000L; // 6 hours
    /**
     * Shares the config's preferences file, but `save` writes only the JSON and fetch-time keys,
     * so a stored topic survives config refreshes.
     */
    private static final String KEY_LAST_TOPIC = "fcm_last_topic";

    /**
     * Created lazily by `get` and kept for the life of the process.
     */
    private static AppConfigManager instance;

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    /**
     * Holds the parsed config; it stays null until a cached copy loads or `save` runs, and while
     * it is null every accessor returns its fallback or null.
     */
    private final MutableLiveData<JsonObject> configLive = new MutableLiveData<>();

    /**
     * Wraps the application context so the singleton never holds an Activity; the context passed
     * on later calls is ignored.
     */
    public static AppConfigManager get(Context ctx) {
        if (instance == null) {
            instance = new AppConfigManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private AppConfigManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Load cached config at startup
        try {
            String json = sp.getString(KEY_JSON, null);
            // A missing or blank cache is skipped, leaving `configLive` null.
            if (json != null && !json.trim().isEmpty()) {
                // Gson returns null for the literal JSON null and throws for text that is not an
                // object; both leave the config unset, the latter through the catch below.
                JsonObject obj = gson.fromJson(json, JsonObject.class);
                // Set at once on the main thread, so the accessors see the cached copy right away
                // (DemoNewsApp.onCreate reads api_base_url from it); elsewhere it is posted.
                if (obj != null && Looper.myLooper() == Looper.getMainLooper()) configLive.setValue(obj);
                else if (obj != null) configLive.postValue(obj);
            }
        } catch (Throwable ignored) {
        }
    }

    public LiveData<JsonObject> live() {
        return configLive;
    }

    /**
     * `apply` writes to disk asynchronously, and `postValue` lets this run on a background thread.
     */
    public void save(JsonObject obj) {
        try {
            sp.edit()
                    .putString(KEY_JSON, gson.toJson(obj))
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .apply();
            // `postValue` delivers on the main thread later, so an accessor called right after
            // `save` may still see the previous object.
            configLive.postValue(obj);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: if the config was saved 7 hours ago, then 25,200,000 ms > 21,600,000 ms and the
     * cache is stale; at 5 hours it is fresh. A fetch time of 0 means `save` never ran.
     */
    public boolean isCacheStale() {
        long fetchedAt = sp.getLong(KEY_FETCHED_AT, 0L);
        if (fetchedAt <= 0) return true;
        return (System.currentTimeMillis() - fetchedAt) > DEFAULT_CACHE_TTL_MS;
    }

    /**
     * Best-effort generic accessor.
     * Supports both top-level keys and a couple of common nested containers.
     */
    public String appName(String fallback) {
        // Keys are tried as `app_name`, `name`, `app.name`, `application.name`. The first non-null
        // value wins even if it is blank, in which case the fallback is returned and later keys
        // are not consulted. Non-blank values come back untrimmed.
        JsonObject o = configLive.getValue();
        String v = getString(o, "app_name");
        if (v == null) v = getString(o, "name");
        if (v == null) v = getStringPath(o, "app.name");
        if (v == null) v = getStringPath(o, "application.name");
        return (v != null && !v.trim().isEmpty()) ? v : fallback;
    }

    /**
     * Has no fallback, so the result may be null, blank or untrimmed.
     */
    public String aboutText() {
        JsonObject o = configLive.getValue();
        String v = getString(o, "about_text");
        if (v == null) v = getString(o, "about");
        if (v == null) v = getString(o, "description");
        if (v == null) v = getStringPath(o, "app.about");
        if (v == null) v = getStringPath(o, "app.description");
        return v;
    }

    /**
     * Unlike `appName`, the result is trimmed, so " x " comes back as "x".
     */
    public String apiBaseUrl(String fallback) {
        JsonObject o = configLive.getValue();
        String v = getString(o, "api_base_url");
        if (v == null) v = getString(o, "base_url");
        if (v == null) v = getStringPath(o, "api.base_url");
        if (v == null) v = getStringPath(o, "app.api_base_url");
        if (v == null || v.trim().isEmpty()) return fallback;
        return v.trim();
    }

    /**
     * FCM settings
     */
    public boolean fcmEnabled(boolean fallback) {
        // Gson reads a string primitive as true only when it spells "true" in any letter case, and
        // anything else as false. Only a missing or non-primitive value falls back.
        JsonObject o = configLive.getValue();
        Boolean v = getBooleanPath(o, "fcm.enabled");
        if (v != null) return v;
        return fallback;
    }

    /**
     * The nested `fcm.topic` path takes precedence over the top-level key; a blank value becomes
     * null.
     */
    public String fcmTopic() {
        JsonObject o = configLive.getValue();
        String v = getStringPath(o, "fcm.topic");
        if (v == null) v = getString(o, "fcm_topic");
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    public String fcmTitlePrefix() {
        JsonObject o = configLive.getValue();
        String v = getStringPath(o, "fcm.title_prefix");
        if (v == null) v = getString(o, "title_prefix");
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Persist the last subscribed topic.
     */
    public void setLastSubscribedTopic(String topic) {
        try {
            // SharedPreferences treats a null value as a removal, so passing null forgets the
            // topic.
            sp.edit().putString(KEY_LAST_TOPIC, topic).apply();
        } catch (Throwable ignored) {
        }
    }

    public String lastSubscribedTopic() {
        try {
            String v = sp.getString(KEY_LAST_TOPIC, null);
            // A blank stored value reads as no topic.
            if (v == null || v.trim().isEmpty()) return null;
            return v.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public int themeColor(boolean dark, String key, int fallbackColor) {
        JsonObject o = configLive.getValue();
        // Supported shapes (best-effort):
        // - theme.light.<key> / theme.dark.<key>
        // - colors.light.<key> / colors.dark.<key>
        String prefix = dark ? "theme.dark." : "theme.light.";
        String v = getStringPath(o, prefix + key);
        if (v == null) {
            prefix = dark ? "colors.dark." : "colors.light.";
            v = getStringPath(o, prefix + key);
        }
        Integer parsed = parseColorSafe(v);
        return parsed != null ? parsed : fallbackColor;
    }

    // Convenience helpers for common theme keys
    public int primaryColor(boolean dark, int fallbackColor) {
        // Each helper only fixes the key name passed to `themeColor`.
        return themeColor(dark, "md_theme_primary", fallbackColor);
    }

    public int onPrimaryColor(boolean dark, int fallbackColor) {
        return themeColor(dark, "md_theme_onPrimary", fallbackColor);
    }

    public int primaryBgColor(boolean dark, int fallbackColor) {
        return themeColor(dark, "md_theme_primary_bg", fallbackColor);
    }

    public int backgroundColor(boolean dark, int fallbackColor) {
        return themeColor(dark, "md_theme_background", fallbackColor);
    }

    public int surfaceColor(boolean dark, int fallbackColor) {
        return themeColor(dark, "md_theme_surface", fallbackColor);
    }

    public int cardBgColor(boolean dark, int fallbackColor) {
        return themeColor(dark, "bg_card_color", fallbackColor);
    }

    /**
     * App update from remote config.
     *
     * Expected keys (any of these variants is supported):
     * - update.version_code (number)
     * - app.update.version_code (number)
     * - update.version_name (string)
     * - app.update.version_name (string)
     * - update.apk_url (string)
     * - app.update.apk_url (string)
     * - update.changelog (string)
     * - app.update.changelog (string)
     */
    public int updateVersionCode(int fallback) {
        // Paths are tried in the listed order and the first parseable integer wins; a string such
        // as "42" is accepted through `getIntPath`.
        JsonObject o = configLive.getValue();
        Integer v = getIntPath(o, "update.version_code");
        if (v == null) v = getIntPath(o, "app.update.version_code");
        if (v == null) v = getIntPath(o, "app_update.version_code");
        if (v == null) v = getIntPath(o, "update.code");
        return v != null ? v : fallback;
    }

    public String updateVersionName() {
        JsonObject o = configLive.getValue();
        String v = getStringPath(o, "update.version_name");
        if (v == null) v = getStringPath(o, "app.update.version_name");
        if (v == null) v = getStringPath(o, "app_update.version_name");
        if (v == null) v = getStringPath(o, "update.name");
        // A blank name is reported as null, like a missing one.
        if (v == null || v.trim().isEmpty()) return null;
        return v.trim();
    }

    public String updateApkUrl() {
        JsonObject o = configLive.getValue();
        String v = getStringPath(o, "update.apk_url");
        if (v == null) v = getStringPath(o, "app.update.apk_url");
        if (v == null) v = getStringPath(o, "app_update.apk_url");
        if (v == null) v = getStringPath(o, "update.url");
        // Two extra aliases are accepted for the download URL beyond those in the Javadoc.
        if (v == null) v = getStringPath(o, "update.download_url");
        if (v == null || v.trim().isEmpty()) return null;
        return v.trim();
    }

    public String updateChangelog() {
        JsonObject o = configLive.getValue();
        String v = getStringPath(o, "update.changelog");
        if (v == null) v = getStringPath(o, "app.update.changelog");
        if (v == null) v = getStringPath(o, "app_update.changelog");
        if (v == null) v = getStringPath(o, "update.notes");
        if (v == null || v.trim().isEmpty()) return null;
        return v.trim();
    }

    /**
     * Objects, arrays and JSON null give null. Numbers and booleans come back as text, so 3
     * becomes "3".
     */
    private static String getString(JsonObject o, String key) {
        try {
            if (o == null) return null;
            JsonElement el = o.get(key);
            if (el == null || !el.isJsonPrimitive()) return null;
            return el.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Boolean getBooleanPath(JsonObject root, String path) {
        try {
            if (root == null) return null;
            JsonElement el = root;
            // Splits on literal dots, so a key that itself contains a dot cannot be reached.
            for (String p : path.split("\\.")) {
                if (el == null || !el.isJsonObject()) return null;
                el = el.getAsJsonObject().get(p);
            }
            if (el == null || !el.isJsonPrimitive()) return null;
            return el.getAsBoolean();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getStringPath(JsonObject root, String path) {
        try {
            if (root == null) return null;
            JsonElement el = root;
            for (String p : path.split("\\.")) {
                if (el == null || !el.isJsonObject()) return null;
                // Stops early when an intermediate segment is missing or is not an object, for
                // example when `app` is a string.
                el = el.getAsJsonObject().get(p);
            }
            if (el == null || !el.isJsonPrimitive()) return null;
            return el.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns an int for a numeric value or a digits-only string. Booleans, objects and missing
     * paths give null.
     */
    private static Integer getIntPath(JsonObject root, String path) {
        try {
            if (root == null) return null;
            JsonElement el = root;
            for (String p : path.split("\\.")) {
                if (el == null || !el.isJsonObject()) return null;
                el = el.getAsJsonObject().get(p);
            }
            if (el == null) return null;
            if (el.isJsonPrimitive()) {
                try {
                    // Gson's parse fails on surrounding spaces; the branch below retries trimmed,
                    // so " 42 " gives 42.
                    return el.getAsInt();
                } catch (Throwable ignored) {
                    // Maybe string
                    String s = el.getAsString();
                    if (s != null && s.trim().matches("^\\d+$")) {
                        // A value too large for int, such as "99999999999", throws here and the
                        // outer catch returns null.
                        return Integer.parseInt(s.trim());
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Bare 6- or 8-character hex gets a leading "#", so "ff0000" becomes "#ff0000". Other strings
     * go to `Color.parseColor` as-is, and anything it rejects gives null.
     */
    private static Integer parseColorSafe(String v) {
        if (v == null) return null;
        String s = v.trim();
        if (s.isEmpty()) return null;
        try {
            if (!s.startsWith("#") && (s.length() == 6 || s.length() == 8)) {
                s = "#" + s;
            }
            return Color.parseColor(s);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
