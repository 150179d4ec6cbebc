/*
 * Runs the app's background and system jobs in Robolectric against the test server. Config sync is
 * a WorkManager job whose saved JSON sets the colours, the names, the push settings and the update
 * offer. The periodic updates worker turns newer posts and unread chats into notifications, and
 * the push registrar and messaging service send tokens, subscribe topics and build notifications.
 * Tests control time by backdating the timestamps stored in SharedPreferences. restart stands in
 * for a new process start by clearing the AppConfigManager singleton and running the application's
 * onCreate again. Helpers at the end poll WorkManager, the notification manager and the app's
 * OkHttp dispatcher.
 */
package com.demo.demonews.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.demo.demonews.AppTest;
import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.SettingsManager;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.push.DemoFirebaseMessagingService;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.SplashActivity;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.simple.AboutActivity;
import com.demo.demonews.work.ConfigSyncWorker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Background and system jobs: config sync and remote theme, background updates, push registration
 * and push messages, About, and the app update.
 */
public class SystemJobsTest extends AppTest {

    /** As the user allowed at the first start. */
    @Before
    public void allowNotifications() {
        // Without this grant the app could not post the notifications the tests read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void startSyncThemesOpenScreenAndNextStartReadsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View toolbar = main.findViewById(R.id.toolbar);
        // The toolbar takes the primary colour from the server config only once the start's sync
        // has saved it, so the test waits.
        waitFor(() -> color(toolbar) == 0xFF1565C0);
        assertEquals(0xFF1565C0, main.getWindow().getStatusBarColor());
        assertEquals(0xFFFAFAFA, color(main.getWindow().getDecorView()));

        // After the sync, the base URL is cleared and the app restarted. The saved config must
        // restore the URL by itself.
        synced();
        ApiClient.setBaseUrl(null);
        restart();
        assertEquals(server.baseUrl(), ApiClient.getBaseUrl());
        assertTrue(AppConfigManager.get(app).aboutText().startsWith("DemoNews — "));
    }

    @Test
    public void syncFetchesOnlyWhenStaleOrForced() {
        synced();
        String local = "{\"app_name\":\"Local\",\"api_base_url\":\"" + server.baseUrl() + "\"}";
        // The local config is saved as if just fetched, so the splash at once shows its app name.
        AppConfigManager c = cfg(local);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Local", ((TextView) splash.findViewById(R.id.tv_app_name)).getText().toString());
        // The splash's sync is the second to succeed. The config is fresh, so it does not fetch,
        // and the local name stays.
        waitFor(() -> succeeded() == 2);
        assertEquals("Local", c.appName(null));

        // Moving fetched_at back by 6 hours and one second makes the saved config stale.
        app.getSharedPreferences("demo_news_remote_config", 0).edit()
                .putLong("fetched_at", System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The third sync finds the config stale, fetches it, and replaces the local name with the
        // server's.
        waitFor(() -> succeeded() == 3);
        assertEquals("DemoNews", c.appName(null));

        // The config is fresh again, yet the start still brings the server's name, so a process
        // start syncs regardless of age.
        cfg(local);
        restart();
        waitFor(() -> "DemoNews".equals(AppConfigManager.get(app).appName(null)));
    }

    @Test
    public void splashLeftByBackOpensNothing() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.get().getOnBackPressedDispatcher().onBackPressed();
        c.pause().stop().destroy();
        // The 4 seconds of idling cover the splash's delay. A splash that was left with back must
        // start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void configAccessorsReadEachShape() {
        synced();
        // This config uses the alternative keys name and base_url, nested fcm and update objects,
        // and colours under both theme and colors.
        AppConfigManager c = cfg("{\"name\":\" Alt \",\"base_url\":\" http://h/ \",\"fcm\":{"
                + "\"topic\":\" t \",\"title_prefix\":\" \"},\"title_prefix\":\"P\",\"theme\":{\"light\":{\"md_theme_primary\":\"FF0000\","
                + "\"md_theme_surface\":\"zz\"}},\"colors\":{\"light\":{\"md_theme_surface\":\"#00FF00\",\"md_theme_background\":"
                + "\"80112233\"}},\"update\":{\"version_code\":\" 42 \",\"url\":\"http://u/\"},"
                + "\"app\":{\"update\":{\"apk_url\":\"http://a/\"}}}");
        // The app name keeps its spaces, while the base URL is trimmed.
        assertEquals(" Alt ", c.appName("F"));
        assertEquals("http://h/", c.apiBaseUrl("F"));
        // The topic is trimmed. A title prefix made only of spaces reads as null, even though a
        // top-level prefix exists.
        assertEquals("t", c.fcmTopic());
        assertNull(c.fcmTitlePrefix());
        // Six hex digits without # get full alpha: FF0000 becomes 0xFFFF0000.
        assertEquals(0xFFFF0000, c.primaryColor(false, 0));
        // The theme's surface value cannot be parsed, and the fallback 7 wins over the valid
        // surface under colors.
        assertEquals(7, c.surfaceColor(false, 7));
        // Eight hex digits keep their own alpha, 0x80.
        assertEquals(0x80112233, c.backgroundColor(false, 0));
        assertEquals(42, c.updateVersionCode(0));
        // The apk_url nested under app.update is the one returned, not update.url.
        assertEquals("http://a/", c.updateApkUrl());

        c = cfg("{\"app_name\":\" \",\"name\":\"N\",\"api_base_url\":\"\",\"base_url\":\"http://b/\",\"fcm\":{\"enabled\":1},"
                + "\"title_prefix\":\"P \",\"update\":{\"version_code\":\"1.2\",\"code\":7}}");
        // A blank app_name gives the fallback, not the alternative name key.
        assertEquals("F", c.appName("F"));
        assertEquals("F", c.apiBaseUrl("F"));
        // A numeric 1 is not read as true, so fcmEnabled returns false despite the true default.
        assertFalse(c.fcmEnabled(true));
        // With no nested prefix, the top-level "P " is used and trimmed.
        assertEquals("P", c.fcmTitlePrefix());
        // The version string 1.2 is not an integer, so the code key supplies 7.
        assertEquals(7, c.updateVersionCode(0));
    }

    @Test
    public void updatesWorkerNotifiesNewerNewsAndUnreadChatsWhileSwitchedOn() {
        SettingsManager s = app.settings();
        // The first updates run records the newest post id and notifies it. ENQUEUED means the
        // periodic work is waiting for its next run.
        waitFor(() -> s.lastNewsId() > 0 && updatesIdle());
        Notification news = notif(s.lastNewsId());
        assertEquals("news", news.getChannelId());
        assertEquals("Новая новость", news.extras.getString(Notification.EXTRA_TITLE));
        opens(tap(news), PostDetailActivity.class, "id", s.lastNewsId());

        // The posts are sorted by date, newest first, so first is newer than second and second
        // newer than third.
        JsonArray top = http("posts?page=1&limit=10&sort=date", null, null).getAsJsonArray();
        int first = postId(top, 0), second = postId(top, 1), third = postId(top, 2);
        JsonObject me = register(), from = register();
        // The second user sends the first user a message, leaving one unread chat.
        http("dialogs/" + id(me), from, "{\"text\":\"Привет\"}");
        login(me);
        // Chat notifications are keyed by the sender's id plus 1000000.
        int chatId = id(from) + 1000000;

        // The profile tab's switches: messages off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_profile).performClick();
        waitFor(() -> main.findViewById(R.id.sw_messages) != null);
        // Clicking the switch turns message notifications off. The setting persists across the
        // restart below.
        main.findViewById(R.id.sw_messages).performClick();
        app.getSystemService(NotificationManager.class).cancelAll();
        // Rewinding the last seen id to the third post makes the two newer posts new again for the
        // run that restart starts.
        s.setLastNewsId(third);
        restart();
        // The run advances the last seen id to the newest post.
        waitFor(() -> s.lastNewsId() == first && updatesIdle());
        assertNotNull(notif(first));
        assertNotNull(notif(second));
        // Only posts newer than the stored id are notified, and chats are skipped while messages
        // are off.
        assertNull(notif(third));
        assertNull(notif(chatId));

        // News off, messages on.
        main.findViewById(R.id.sw_news).performClick();
        main.findViewById(R.id.sw_messages).performClick();
        app.getSystemService(NotificationManager.class).cancelAll();
        s.setLastNewsId(third);
        restart();
        waitFor(() -> notif(chatId) != null && updatesIdle());
        assertNull(notif(first));
        // With news off, the worker leaves the last seen id where it was.
        assertEquals(third, s.lastNewsId());
        Notification msg = notif(chatId);
        assertEquals("messages", msg.getChannelId());
        // The text is the sender's full name and the unread count.
        assertEquals("Full " + from.get("user_name").getAsString() + " • 1", msg.extras.getString(Notification.EXTRA_TEXT));

        // Its chat opens, the bubbles in the config's colours.
        RecyclerView rv = Robolectric.buildActivity(ChatActivity.class, tap(msg)).setup().visible().get().findViewById(R.id.rv);
        waitFor(() -> rv.getChildCount() > 0);
        // The bubble uses the chat colour from the server config, not the app's own resource.
        assertEquals(0xFFECEFF1, ((CardView) rv.getChildAt(0).findViewById(R.id.bubble)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void tokenSentAtStartThenWhenChangedOrAfterSixHoursAndLoginSubscribes() {
        SharedPreferences p = app.getSharedPreferences("push_registrar", 0);
        // The token is stored on the start's first registration. Without a login it is sent under
        // user id 0.
        waitFor(() -> p.getString("last_token", null) != null);
        String token = p.getString("last_token", null);
        waitFor(() -> token.equals(server.pushToken(0)));

        synced();
        JsonObject same = register();
        login(same);
        waitFor(() -> FirebaseMessaging.subscribedTopics().contains("user_" + id(same)) && httpIdle());
        assertTrue(FirebaseMessaging.subscribedTopics().contains("news"));
        // The login subscribes to the user and news topics but does not resend a token that is
        // unchanged and was sent recently.
        assertNull(server.pushToken(id(same)));

        // Moving last_sync_ms back by more than six hours makes the next login send the token
        // again.
        p.edit().putLong("last_sync_ms", System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        JsonObject later = register();
        login(later);
        waitFor(() -> token.equals(server.pushToken(id(later))));

        // A stored token that differs from the current one also makes the next login send it.
        p.edit().putString("last_token", "old").commit();
        JsonObject changed = register();
        login(changed);
        waitFor(() -> token.equals(server.pushToken(id(changed))));

        // A token from onNewToken is sent at once for the logged-in user.
        Robolectric.setupService(DemoFirebaseMessagingService.class).onNewToken("new-" + id(changed));
        waitFor(() -> ("new-" + id(changed)).equals(server.pushToken(id(changed))));
    }

    @Test
    public void pushesPostNotificationsThatOpenPostChatOrMain() {
        synced();
        DemoFirebaseMessagingService svc = Robolectric.setupService(DemoFirebaseMessagingService.class);
        svc.onMessageReceived(msg("type", "news", "post_id", "5", "title", "Главное", "body", "Текст"));
        // A news push is keyed by its post id. The title gets the app name and a colon as its
        // prefix.
        Notification n = notif(5);
        assertEquals("news", n.getChannelId());
        assertEquals("DemoNews:Главное", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Текст", n.extras.getString(Notification.EXTRA_TEXT));
        opens(tap(n), PostDetailActivity.class, "id", 5);

        svc.onMessageReceived(msg("type", "message", "user_id", "2", "user_name", "anna", "title", "Анна"));
        // A message push is keyed by 1000000 plus the sender's user id, as the worker's chat
        // notifications are.
        n = notif(1000002);
        assertEquals("messages", n.getChannelId());
        assertEquals("anna", opens(tap(n), ChatActivity.class, "user_id", 2).getStringExtra("user_name"));

        svc.onMessageReceived(msg("type", "promo", "title", "Акция"));
        assertEquals("generic", notif("DemoNews:Акция").getChannelId());
        // Other types go to the generic channel and open the main screen with no target extras.
        assertFalse(opens(tap(notif("DemoNews:Акция")), MainActivity.class, "id", 0).hasExtra("push_target"));

        // Opened through the launcher: the splash hands the extras on to MainActivity.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("push_target", "messages")
                .putExtra("user_id", 3).putExtra("user_name", "ivan");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // After 3.2 seconds of idling the splash has started MainActivity and passed it the push
        // extras.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        BottomNavigationView nav = main.get().findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_messages, nav.getSelectedItemId());
        // The messages target selects the messages tab and then opens the chat with the user from
        // the extras.
        Intent chat = opens(shadowOf(main.get()).getNextStartedActivity(), ChatActivity.class, "user_id", 3);
        assertEquals("ivan", chat.getStringExtra("user_name"));

        // A push intent that reaches a running MainActivity through newIntent is handled the same
        // way.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("push_target", "news").putExtra("post_id", 7));
        assertEquals(R.id.nav_news, nav.getSelectedItemId());
        opens(shadowOf(main.get()).getNextStartedActivity(), PostDetailActivity.class, "id", 7);
    }

    @Test
    public void pushTitleAndTargetRules() {
        synced();
        DemoFirebaseMessagingService svc = Robolectric.setupService(DemoFirebaseMessagingService.class);
        // Prefix not doubled; "text" for a missing body; push_type trimmed in any case; news_id.
        svc.onMessageReceived(msg("push_type", " NEWS ", "news_id", "8", "title", "DemoNews: Уже", "text", "Т"));
        Notification n = notif(8);
        assertEquals("DemoNews: Уже", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Т", n.extras.getString(Notification.EXTRA_TEXT));
        opens(tap(n), PostDetailActivity.class, "id", 8);

        // No title: the app name; a bad post_id opens the news tab.
        svc.onMessageReceived(msg("target", "post", "post_id", "x"));
        // Without a title, the app name follows the prefix. A post id that is not a number gives a
        // main-screen intent that targets the news tab.
        assertEquals("news", opens(tap(notif("DemoNews:DemoNews")), MainActivity.class, "id", 0).getStringExtra("push_target"));
        // A message without a user opens the messages tab.
        svc.onMessageReceived(msg("type", "msg", "title", "Чат"));
        // A message push without a user id opens the messages tab, and its user_id extra is
        // absent, which reads as 0.
        assertEquals("messages", opens(tap(notif("DemoNews:Чат")), MainActivity.class, "user_id", 0).getStringExtra("push_target"));
    }

    @Test
    public void autoCheckOffersUpdateThenAboutFromProfileDownloadsItToTheInstaller() throws Exception {
        synced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The five seconds of idling let the automatic check show the offer for the config's newer
        // version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Доступно обновление 1.1.0", text(offer.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertTrue(text(offer.findViewById(android.R.id.message)).endsWith("Исправления и улучшения производительности."));

        // Installing unknown apps not allowed yet: the user is sent to that setting.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Accepting the offer without the install permission sends the user to the unknown-sources
        // setting for this package.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.demo.demonews", setting.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        main.findViewById(R.id.nav_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("О приложении: DemoNews", about.getSupportActionBar().getTitle().toString());
        assertEquals("Версия: 1.0", text(about.findViewById(R.id.tv_version)));
        assertTrue(text(about.findViewById(R.id.tv_about)).startsWith("DemoNews — новости"));
        about.findViewById(R.id.btn_site).performClick();
        about.findViewById(R.id.btn_rate).performClick();
        // The site and rate buttons each start one VIEW intent, and both addresses must be among
        // them.
        for (String uri : new String[] {"market://details?id=com.demo.demonews", "https://demonews.example/"}) {
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + uri, view.getAction() + " " + view.getDataString());
        }

        about.findViewById(R.id.btn_check_updates).performClick();
        // The manual check finds the same update. Accepting it opens the download dialog.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Загрузка обновления 1.1.0", text(progress.findViewById(R.id.tv_title)));
        // The installer intent starts only after the download has finished, so the wait ends at
        // 100% with the dialog closed.
        waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        assertEquals("100%", text(progress.findViewById(R.id.tv_percent)));
        assertFalse(progress.isShowing());
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's provider, with read permission
        // granted to the installer.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.demo.demonews.provider/downloads/app_update.apk", install.getDataString());
        byte[] served = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl().replace("api/", "files/apk/demonews-update.apk")).build()).execute().body().bytes();
        // The saved file must match, byte for byte, the APK the server serves.
        assertArrayEquals(served, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void manualCheckSkipsAutoCheckNoUpdateAndFailedDownload() throws Exception {
        synced();
        Robolectric.buildActivity(MainActivity.class).setup();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View check = about.findViewById(R.id.btn_check_updates);
        check.performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // After the manual check has been declined, six seconds more bring no automatic offer. The
        // single dialog shown is the manual one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // None offered, or none newer than the installed versionCode 1.
        cfg("{\"update\":{\"version_code\":2}}");
        check.performClick();
        assertEquals("Обновлений нет", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Version 1 is not newer than the installed versionCode 1.
        cfg("{\"update\":{\"version_code\":1,\"apk_url\":\"" + server.baseUrl() + "x.apk\"}}");
        check.performClick();
        assertEquals("Обновлений нет", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The connection drops 30% into the file.
        try (ServerSocket broken = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = broken.accept()) {
                    // The socket reads the request, then promises 100000 bytes and sends only
                    // 30000 before closing.
                    s.getInputStream().read(new byte[8192]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    out.write(new byte[30000]);
                } catch (Exception ignored) {
                }
            });
            t.start();
            // The port of this socket replaces the test server's port, so the download goes to the
            // broken server.
            String url = server.baseUrl().replaceFirst(":\\d+/api/", ":" + broken.getLocalPort() + "/u.apk");
            cfg("{\"update\":{\"version_code\":\"3\",\"apk_url\":\"" + url + "\"}}");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            check.performClick();
            press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
            waitFor(() -> "Ошибка загрузки APK".equals(ShadowToast.getTextOfLatestToast()));
            t.join();
            // The progress stopped at 30000 of 100000 bytes, which is 30%.
            assertEquals("30%", text(progress.findViewById(R.id.tv_percent)));
            assertFalse(progress.isShowing());
        }
        // The failed download leaves no partial APK behind.
        assertFalse(apk().exists());
    }

    // ---- helpers ----

    private boolean updatesIdle() {
        // A unique periodic work has one entry. ENQUEUED means it is waiting and not running now.
        return get(WorkManager.getInstance(app).getWorkInfosForUniqueWork("demo_news_updates")).get(0).getState()
                == WorkInfo.State.ENQUEUED;
    }

    private long succeeded() {
        return syncs().stream().filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count();
    }

    private static int postId(JsonArray posts, int i) {
        return posts.get(i).getAsJsonObject().get("id").getAsInt();
    }

    private static int color(View v) {
        // Throws unless the background is a plain ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static Intent opens(Intent i, Class<?> screen, String key, int value) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The extra is read with default 0, so checking for 0 also accepts an intent that lacks
        // the key.
        assertEquals(value, i.getIntExtra(key, 0));
        return i;
    }

    private static RemoteMessage msg(String... kv) {
        Map<String, String> data = new HashMap<>();
        // The arguments are read as key and value pairs. An odd count throws when the last value
        // is read.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        return new RemoteMessage(data);
    }

    private static boolean httpIdle() {
        Dispatcher d = ((OkHttpClient) ApiClient.get().callFactory()).dispatcher();
        // Unlike answered in the news tests, calls still waiting in the queue also count as busy.
        return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    }

    private File apk() {
        // The download is saved under this name in the app's external downloads directory.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk");
    }

    /** The button's listener runs from the dialog's handler. */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The next process start: statics gone, DemoNewsApp.onCreate on the same files and WorkManager. */
    private void restart() {
        // Clearing the singleton makes the next get rebuild it from the saved preferences, as a
        // new process would.
        ReflectionHelpers.setStaticField(AppConfigManager.class, "instance", null);
        app.onCreate();
    }

    /** Waits until the start's sync saved the server's config and no sync runs. */
    private AppConfigManager synced() {
        // At least one sync must have succeeded, so the server's config is saved, and none may
        // still be running to overwrite later edits.
        waitFor(() -> syncs().stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED)
                && syncs().stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING));
        return AppConfigManager.get(app);
    }

    private List<WorkInfo> syncs() {
        return get(WorkManager.getInstance(app).getWorkInfosByTag(ConfigSyncWorker.class.getName()));
    }

    private static <T> T get(Future<T> f) {
        try {
            return f.get();
        } catch (Exception e) {
            // Wraps the checked exceptions so the helpers can be called inside lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Saves a config as a sync does. */
    private AppConfigManager cfg(String json) {
        AppConfigManager c = AppConfigManager.get(app);
        c.save(JsonParser.parseString(json).getAsJsonObject());
        // Idling runs the main-thread work that saving the config posts.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private Notification notif(int id) {
        // Returns the notification posted under this id, or null.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private Notification notif(String title) {
        // Returns the first notification with exactly this title, or null.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    private static Intent tap(Notification n) {
        // Gives the intent saved in the pending intent, which is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** A fresh user on the server: token, user_id, user_name. */
    private static JsonObject register() {
        String n = "sys" + System.nanoTime();
        // The name is letters and digits only, so building the JSON by concatenation needs no
        // escaping.
        return http("auth/register", null, "{\"name\":\"" + n + "\",\"password\":\"pw\",\"fullname\":\"Full " + n + "\"}")
                .getAsJsonObject();
    }

    private static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** Another client's call (a POST when json is given); returns the answer's data. */
    private static JsonElement http(String path, JsonObject user, String json) {
        // Paths are relative to the base URL, which ends in api/.
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path);
        if (json != null) b.post(RequestBody.create(json, MediaType.get("application/json")));
        if (user != null) b.header("Authorization", "Bearer " + user.get("token").getAsString());
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            // Returns the data member of the JSON answer and ignores the HTTP status.
            return JsonParser.parseString(r.body().string()).getAsJsonObject().get("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void login(JsonObject user) {
        // Logs the app in as this user, with the token and name from the registration answer.
        app.session().saveAuth(user.get("token").getAsString(), id(user), user.get("user_name").getAsString());
    }
}
