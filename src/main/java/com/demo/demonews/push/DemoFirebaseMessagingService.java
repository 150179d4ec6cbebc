/*
 * Handles new push tokens and incoming push messages. For a message, it picks a title and body,
 * preferring the data payload over the notification block, falls back to the configured app name
 * and an empty body, and optionally prefixes the title. It then reads a target from the data to
 * choose a news, message or generic notification built by NotificationUtils. A new token is handed
 * to NewsRepository without waiting for or checking the result.
 */
package com.demo.demonews.push;

import android.util.Log;

import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.repo.NewsRepository;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DemoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New token received");
        try {
            new NewsRepository().syncPushToken(token);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String title = null;
        String body = null;

        if (data != null) {
            title = data.get("title");
            body = data.get("body");
            // "text" is only a fallback for a missing "body". An empty "body" is kept here and can
            // be replaced only by the notification block below.
            if (body == null) body = data.get("text");
        }
        if (message.getNotification() != null) {
            if (title == null || title.isEmpty()) title = message.getNotification().getTitle();
            if (body == null || body.isEmpty()) body = message.getNotification().getBody();
        }

        AppConfigManager cfg = AppConfigManager.get(this);
        // From this point title is non-null, which the prefix check relies on.
        if (title == null || title.isEmpty()) title = cfg.appName("Demo News");
        if (body == null) body = "";

        // optional prefix
        try {
            String prefix = cfg.fcmTitlePrefix();
            // The startsWith test stops a doubled prefix. For example, with prefix "[D] ", the
            // title "[D] Hi" stays as it is.
            if (prefix != null && !prefix.isEmpty() && !title.startsWith(prefix)) {
                title = prefix + title;
            }
        } catch (Throwable ignored) {}

        // Deeplink target
        String target = null;
        if (data != null) {
            target = data.get("type");
            if (target == null) target = data.get("push_type");
            if (target == null) target = data.get("target");
        }
        // The keys are tried in the order type, push_type, target, and the first non-null value
        // wins even if it is blank. Trimming and lower-casing make " News " match "news".
        if (target != null) target = target.trim().toLowerCase();

        if ("news".equals(target) || "post".equals(target)) {
            int postId = 0;
            try {
                // news_id is read only when post_id is absent or not positive. A non-numeric
                // post_id throws out of the block, so news_id is skipped as well. A result of 0 or
                // less makes NotificationUtils open the main screen instead of a post.
                if (data != null && data.get("post_id") != null) postId = Integer.parseInt(data.get("post_id"));
                if (postId <= 0 && data != null && data.get("news_id") != null) postId = Integer.parseInt(data.get("news_id"));
            } catch (Throwable ignored) {}
            NotificationUtils.showNewsNotification(this, title, body, postId);
        } else if ("message".equals(target) || "messages".equals(target) || "msg".equals(target)) {
            int userId = 0;
            String userName = null;
            try {
                // user_name is read after the parse in the same block, so a non-numeric user_id
                // also leaves userName null.
                if (data != null && data.get("user_id") != null) userId = Integer.parseInt(data.get("user_id"));
                if (data != null) userName = data.get("user_name");
            } catch (Throwable ignored) {}
            NotificationUtils.showMessageNotification(this, title, body, userId, userName);
        } else {
            NotificationUtils.showGenericNotification(this, title, body);
        }
    }
}
