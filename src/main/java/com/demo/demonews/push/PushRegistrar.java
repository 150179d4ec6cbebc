/*
 * Sends the device's push token to the backend when the token has changed or the last send is more
 * than six hours old. It also subscribes to the configured topic and, for a logged-in user, to a
 * per-user topic. syncNow stores the token and the time in private SharedPreferences before
 * handing the token to NewsRepository, whatever the outcome of that send. Topic subscription runs
 * on every successful token fetch.
 */
package com.demo.demonews.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.SessionManager;
import com.demo.demonews.data.repo.NewsRepository;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Best-effort FCM registrar.
 *
 * <p>Registers the device token to backend and subscribes to topics.</p>
 */
public final class PushRegistrar {
    private static final String PREFS = "push_registrar";
    private static final String KEY_LAST_TOKEN = "last_token";
    private static final String KEY_LAST_SYNC_MS = "last_sync_ms";

    // Re-send periodically even if the token is unchanged.
    private static final long MIN_SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L; // 6 hours

    private PushRegistrar() {}

    public static void syncNow(Context context) {
        // The application context is used because the token listener runs later and keeps a
        // reference, so any Activity passed in is not held.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong(KEY_LAST_SYNC_MS, 0L);
        long now = System.currentTimeMillis();

        // dueByTime is computed here, before the token arrives. With no stored time, last is 0, so
        // the first call is always due; a sync seven hours ago is also due.
        boolean dueByTime = (now - last) > MIN_SYNC_INTERVAL_MS;

        // getToken is asynchronous, so the listener runs after syncNow returns. Only a success
        // listener is attached, so a failed fetch does nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (token == null || token.trim().isEmpty()) return;

            // Даже если токен не изменился — периодически пересылаем.
            String lastToken = prefs.getString(KEY_LAST_TOKEN, null);
            // Either a changed token or dueByTime alone is enough to trigger a send.
            boolean changed = lastToken == null || !lastToken.equals(token);

            if (changed || dueByTime) {
                prefs.edit().putString(KEY_LAST_TOKEN, token).putLong(KEY_LAST_SYNC_MS, now).apply();
                try {
                    new NewsRepository().syncPushToken(token);
                } catch (Throwable ignored) {}
            }
            // Подписки на топики (best-effort)
            applyTopics(app);
        });
    }

    private static void applyTopics(Context app) {
        try {
            AppConfigManager cfg = AppConfigManager.get(app);
            boolean enabled = cfg.fcmEnabled(true);
            String topic = cfg.fcmTopic();
            // The topic is trimmed before subscribing, and a null or blank topic skips the
            // subscription.
            if (enabled && topic != null && !topic.trim().isEmpty()) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic.trim());
            }
        } catch (Throwable ignored) {}

        // Подписка на пользовательский топик (если авторизован)
        try {
            // This step has its own try block, so a failure in the config-topic step does not stop
            // it. For example, user 15 subscribes to "user_15".
            SessionManager session = new SessionManager(app);
            if (session.isLoggedIn()) {
                int uid = session.userId();
                if (uid > 0) {
                    FirebaseMessaging.getInstance().subscribeToTopic("user_" + uid);
                }
            }
        } catch (Throwable ignored) {}
    }
}
