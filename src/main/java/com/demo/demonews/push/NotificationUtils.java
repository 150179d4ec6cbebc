/*
 * Builds and posts the app's three kinds of notification, each on its own channel with its own tap
 * target. Every show method first calls ensureChannels, then builds an Intent for the screen to
 * open, wraps it in an immutable PendingIntent and posts the notification. The notification id
 * decides whether a new notification replaces an earlier one. News and message notifications with
 * a positive id reuse a stable id per post or per user; all other notifications get an id derived
 * from the current time.
 */
package com.demo.demonews.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.demo.demonews.R;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.post.PostDetailActivity;

/**
 * Small helper for showing FCM messages in proper channels and deep-linking into app screens.
 */
public final class NotificationUtils {

    /**
     * These ids link ensureChannels to the builders. Because a channel is created only when its id
     * is missing, renaming an id creates an extra channel on devices that already have the old
     * one.
     */
    public static final String CHANNEL_ID_NEWS = "news";
    public static final String CHANNEL_ID_MESSAGES = "messages";
    public static final String CHANNEL_ID_GENERIC = "generic";

    private NotificationUtils() {}

    public static void ensureChannels(Context context) {
        // Notification channels exist only from Android 8.0 (API 26). On older versions
        // NotificationCompat ignores the channel id and uses the priority set on the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel only when it is absent means later edits to the names, descriptions
        // or importance below do not reach devices where the channel already exists.
        if (nm.getNotificationChannel(CHANNEL_ID_NEWS) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_NEWS,
                    "Новости",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Уведомления о новостях");
            nm.createNotificationChannel(ch);
        }

        if (nm.getNotificationChannel(CHANNEL_ID_MESSAGES) == null) {
            // Unlike the other two channels, messages use high importance, so they can appear as
            // heads-up notifications.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_MESSAGES,
                    "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Уведомления о личных сообщениях");
            nm.createNotificationChannel(ch);
        }

        if (nm.getNotificationChannel(CHANNEL_ID_GENERIC) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_GENERIC,
                    "Прочее",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Другие уведомления");
            nm.createNotificationChannel(ch);
        }
    }

    public static void showNewsNotification(Context context, String title, String body, int postId) {
        ensureChannels(context);

        Intent intent;
        // A positive postId opens that post directly, passed in the "id" extra. Zero or less,
        // which is what the messaging service passes when it had no usable id, opens the main
        // screen with push_target "news".
        if (postId > 0) {
            intent = new Intent(context, PostDetailActivity.class);
            intent.putExtra("id", postId);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("push_target", "news");
        }
        // NEW_TASK lets the activity start from a non-activity context such as the messaging
        // service. CLEAR_TOP brings an existing instance of the target forward by clearing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT overwrites the extras of an earlier PendingIntent with the same
        // request code and target, so a distinct code per post keeps older notifications pointing
        // at their own post. Post 42 gets code 42. Otherwise the code is the current time modulo
        // Integer.MAX_VALUE, which fits in a non-negative int.
        int requestCode = postId > 0 ? postId : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // The system requires an explicit mutability flag for PendingIntents from Android 12 on.
        // Immutable is enough because nothing fills in the intent later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID_NEWS)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // When postId is positive, the notification id equals the post id, so a second push about
        // post 42 replaces the first instead of stacking.
        NotificationManagerCompat.from(context)
                .notify(postId > 0 ? postId : (int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }

    public static void showMessageNotification(Context context,
                                               String title,
                                               String body,
                                               int userId,
                                               String userName) {
        ensureChannels(context);

        Intent intent;
        if (userId > 0) {
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra("user_id", userId);
            // The user_name extra is added only when the push supplied one, so ChatActivity may
            // receive the id without a name.
            if (userName != null) intent.putExtra("user_name", userName);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("push_target", "messages");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Offset keeps message ids apart from post ids
        int requestCode = userId > 0 ? userId + 1000000 : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID_MESSAGES)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Uses the same offset as the request code. User 7 gets id 1000007, distinct from post 7's
        // id 7, and a newer message from the same user replaces that user's earlier notification.
        NotificationManagerCompat.from(context)
                .notify(userId > 0 ? userId + 1000000 : (int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }

    public static void showGenericNotification(Context context, String title, String body) {
        ensureChannels(context);

        // Generic notifications carry no extras, so a tap simply brings up the main screen.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID_GENERIC)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Each generic notification gets a fresh time-based id, so these notifications normally
        // stack rather than replace one another.
        NotificationManagerCompat.from(context)
                .notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }
}
