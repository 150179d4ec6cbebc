/*
 * Reads and writes user settings in a private preferences file: theme mode, two notification
 * toggles, the last news id and the news sort. Each getter supplies its default when nothing is
 * stored: "system", true, true, 0 and "date".
 */
package com.demo.demonews.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    private static final String PREFS = "demo_news_settings";

    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_NOTIF_NEWS = "notif_news";
    private static final String KEY_NOTIF_MSG = "notif_msg";

    private static final String KEY_LAST_NEWS_ID = "last_news_id";

    // Сортировка новостей (по умолчанию "date")
    private static final String KEY_NEWS_SORT = "news_sort";

    private final SharedPreferences sp;

    public SettingsManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String themeMode() { return sp.getString(KEY_THEME_MODE, "system"); }
    /**
     * Passing null removes the key, so the theme mode reads as "system" again.
     */
    public void setThemeMode(String mode) { sp.edit().putString(KEY_THEME_MODE, mode).apply(); }

    public boolean notifNewsEnabled() { return sp.getBoolean(KEY_NOTIF_NEWS, true); }
    public void setNotifNewsEnabled(boolean v) { sp.edit().putBoolean(KEY_NOTIF_NEWS, v).apply(); }

    public boolean notifMessagesEnabled() { return sp.getBoolean(KEY_NOTIF_MSG, true); }
    public void setNotifMessagesEnabled(boolean v) { sp.edit().putBoolean(KEY_NOTIF_MSG, v).apply(); }

    public int lastNewsId() { return sp.getInt(KEY_LAST_NEWS_ID, 0); }
    /**
     * Stores any int unchanged; 0 is also what `lastNewsId` returns before anything is saved.
     */
    public void setLastNewsId(int id) { sp.edit().putInt(KEY_LAST_NEWS_ID, id).apply(); }

    public String newsSort() { return sp.getString(KEY_NEWS_SORT, "date"); }
    public void setNewsSort(String v) {
        // Null or blank becomes "date". Other values are stored untrimmed, so " views " is kept
        // with its spaces.
        if (v == null || v.trim().isEmpty()) v = "date";
        sp.edit().putString(KEY_NEWS_SORT, v).apply();
    }
}
