/*
 * Background job that polls the API for new posts and unread messages and raises notifications for
 * them. doWork reads two switches from SettingsManager, runs checkNews and checkMessages
 * synchronously one after the other, and swallows their errors. checkNews keeps its progress in
 * the last_news_id setting, so later runs announce only newer posts. checkMessages keeps no state
 * between runs.
 */
package com.demo.demonews.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.demo.demonews.data.SessionManager;
import com.demo.demonews.data.SettingsManager;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.net.dto.UnreadDto;
import com.demo.demonews.data.repo.MessagesRepository;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.push.NotificationUtils;

import retrofit2.Response;

/**
 * Periodic background check (DemoNewsApp schedules it every 15 minutes) that shows system
 * notifications for fresh news and unread messages, the same things the notifications screen
 * lists. Each part runs only while its switch in the settings is on.
 */
public class UpdatesWorker extends Worker {

    public UpdatesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Always succeeds: a failed check just waits for the next period.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SettingsManager settings = new SettingsManager(ctx);
        SessionManager session = new SessionManager(ctx);

        // Each part has its own try, so a news failure does not skip the messages check.
        if (settings.notifNewsEnabled()) {
            try { checkNews(ctx, settings); } catch (Throwable ignored) {}
        }
        // Messages also need a signed-in session, while news is checked when signed out too.
        if (settings.notifMessagesEnabled() && session.isLoggedIn()) {
            try { checkMessages(ctx); } catch (Throwable ignored) {}
        }
        return Result.success();
    }

    /**
     * Looks at the first 10 posts by date, as NotificationsActivity does. Every post with an id
     * above last_news_id gets a notification, and last_news_id moves to the highest id seen, so
     * the next run stays quiet until something newer appears.
     */
    private void checkNews(Context ctx, SettingsManager settings) throws Exception {
        // Blocks the worker thread until the posts answer arrives.
        Response<ApiResponse<PostDto[]>> response = new NewsRepository().posts(null, 1, 10, "date", "").execute();
        if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().data == null) return;

        // Example: with last_news_id 40 and ids 45, 43, 38, posts 45 and 43 are notified and 45 is
        // stored. A repeat run with the same list notifies nothing.
        int lastSeen = settings.lastNewsId();
        int maxId = lastSeen;
        for (PostDto p : response.body().data) {
            if (p.id > lastSeen) {
                NotificationUtils.showNewsNotification(ctx, "Новая новость", p.title == null ? "" : p.title, p.id);
            }
            if (p.id > maxId) maxId = p.id;
        }
        // Written only when something newer arrived, so an empty or older list leaves the setting
        // as it was.
        if (maxId > lastSeen) settings.setLastNewsId(maxId);
    }

    /**
     * me/unread says whether anything is unread; only then the dialogs are fetched, and each one
     * with unread messages gets a notification that opens its chat. The notification id follows
     * the user, so a later run replaces it instead of stacking another.
     */
    private void checkMessages(Context ctx) throws Exception {
        MessagesRepository repo = new MessagesRepository();
        Response<ApiResponse<UnreadDto>> unread = repo.unread().execute();
        if (!unread.isSuccessful() || unread.body() == null || !unread.body().ok || unread.body().data == null) return;
        // Zero or a negative count means the dialogs request is never made.
        if (unread.body().data.unread_messages <= 0) return;

        Response<ApiResponse<DialogDto[]>> dialogs = repo.dialogs().execute();
        if (!dialogs.isSuccessful() || dialogs.body() == null || !dialogs.body().ok || dialogs.body().data == null) return;
        for (DialogDto d : dialogs.body().data) {
            if (d.unread_count <= 0) continue;
            // fullname is preferred; a null or empty one falls back to name, which may itself be
            // null.
            String name = (d.fullname != null && !d.fullname.isEmpty()) ? d.fullname : d.name;
            // The text is the name, a bullet and the count; for example, 3 unread give the name
            // followed by " • 3". user_id and name go along for the chat the notification opens.
            NotificationUtils.showMessageNotification(ctx, "Новое сообщение",
                    (name == null ? "" : name) + " • " + d.unread_count, d.user_id, name);
        }
    }
}
