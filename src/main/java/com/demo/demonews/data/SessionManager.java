/*
 * Stores the signed-in user's token, id, name and avatar URL in a private preferences file.
 * Writing or clearing them ends by telling `DemoNewsApp` that auth changed, and any failure of
 * that notification is ignored. Being logged in means only that a non-empty token is stored.
 */
package com.demo.demonews.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.demo.demonews.DemoNewsApp;

public class SessionManager {
    private static final String PREFS = "demo_news_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_AVATAR = "user_avatar";

    private final SharedPreferences sp;

    /**
     * Instances hold no state of their own, so every instance sees the same stored session.
     */
    public SessionManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveAuth(String token, int userId, String userName, String avatarUrl) {
        // One editor applies all four values together, and the notification follows. `apply`
        // updates the in-memory values at once, so listeners reading them see the new session.
        sp.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_AVATAR, avatarUrl)
                .apply();

        // Уведомляем приложение о смене авторизации
        try { DemoNewsApp.get().notifyAuthChanged(); } catch (Throwable ignored) {}
    }

    /**
     * A null avatar removes its key, so `userAvatar` then returns "".
     */
    public void saveAuth(String token, int userId, String userName) {
        saveAuth(token, userId, userName, null);
    }

    public void clear() {
        // Wipes every key in this preferences file, not just the four session keys.
        sp.edit().clear().apply();

        // Уведомляем приложение о смене авторизации
        try { DemoNewsApp.get().notifyAuthChanged(); } catch (Throwable ignored) {}
    }

    public boolean isLoggedIn() {
        String t = sp.getString(KEY_TOKEN, "");
        return t != null && !t.isEmpty();
    }

    /**
     * Getters never return null: missing strings read as "" and a missing id as 0.
     */
    public String token() { return sp.getString(KEY_TOKEN, "") == null ? "" : sp.getString(KEY_TOKEN, ""); }
    public int userId() { return sp.getInt(KEY_USER_ID, 0); }
    public String userName() { return sp.getString(KEY_USER_NAME, "") == null ? "" : sp.getString(KEY_USER_NAME, ""); }
    public String userAvatar() { return sp.getString(KEY_USER_AVATAR, "") == null ? "" : sp.getString(KEY_USER_AVATAR, ""); }
}
