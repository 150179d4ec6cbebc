/*
 * Drives the messages tab, the chat screen and the user search in Robolectric against the test
 * server, while a separate OkHttp client plays the other side of each conversation. Each test
 * registers fresh users with register, builds server state through call and send, then logs one
 * user in by writing the session directly and builds the activities. Views are checked after
 * waitFor polls until asynchronous replies land, and server state is read back through call to
 * confirm what the app did. The static helpers here are also imported by NotificationsTest.
 */
package com.demo.demonews.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.AppTest;
import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.messages.search.UserSearchActivity;
import com.demo.demonews.ui.profile.LoginDialogFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Messages tab, chat and user search against the stub server, each test with its own users. */
public class MessagesTest extends AppTest {

    /** A call to the server as another client would make it; returns the envelope's data. */
    static JsonElement call(String token, String path, String json) {
        // path is appended as is to the server's base URL, so callers pass relative paths such as
        // "auth/register" or "dialogs/" plus an id.
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path);
        // A null token sends no Authorization header, as registration and public listings need.
        if (token != null) b.header("Authorization", "Bearer " + token);
        // A null json leaves OkHttp's default GET; any body turns the request into a POST with a
        // JSON content type.
        if (json != null) b.post(RequestBody.create(json, MediaType.get("application/json")));
        // Runs synchronously on the test thread with a new client per call; try-with-resources
        // closes the response so its connection is released.
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            JsonObject env = JsonParser.parseString(r.body().string()).getAsJsonObject();
            // Fails the test with the whole envelope as its message when ok is false, so callers
            // only ever get data from a successful reply.
            assertTrue(env.toString(), env.get("ok").getAsBoolean());
            return env.get("data");
        } catch (IOException e) {
            // Wrapped unchecked so the helpers and tests need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A fresh user (token, user_id, user_name); its fullname is "Full " + its login. */
    static JsonObject register() {
        // The nanoTime suffix keeps logins unique across tests sharing one server, so each test's
        // users start with no dialogs or messages.
        String name = "i6u" + System.nanoTime();
        // The fullname is built from the same login so full() can rebuild it from user_name alone,
        // e.g. login "i6u42" gives "Full i6u42".
        return call(null, "auth/register", "{\"name\":\"" + name + "\",\"password\":\"p\",\"fullname\":\"Full " + name + "\"}")
                .getAsJsonObject();
    }

    static String tok(JsonObject u) { return u.get("token").getAsString(); }
    static int id(JsonObject u) { return u.get("user_id").getAsInt(); }
    /**
     * Mirrors the fullname chosen in register, so it only holds for users created there.
     */
    static String full(JsonObject u) { return "Full " + u.get("user_name").getAsString(); }

    static void send(JsonObject from, JsonObject to, String text) {
        // The text is spliced into the JSON unescaped, so it must hold no quotes or backslashes;
        // the recipient's id goes in the path and the sender's token in the header.
        call(tok(from), "dialogs/" + id(to), "{\"text\":\"" + text + "\"}");
    }

    /**
     * Skips the login UI by saving the session; screens that observe it react, as the first test
     * waits for the empty-dialogs state right after this call.
     */
    static void login(JsonObject u) { DemoNewsApp.get().session().saveAuth(tok(u), id(u), u.get("user_name").getAsString()); }

    static MainActivity mainOnTab(int navId) { return tab(Robolectric.buildActivity(MainActivity.class).setup().get(), navId); }

    /**
     * Clicks the bottom-nav item, then calls waitFor with an always-true condition so only its
     * pending-work pass matters before the views are read.
     */
    static MainActivity tab(MainActivity main, int navId) {
        main.findViewById(navId).performClick();
        waitFor(() -> true);
        return main;
    }

    /**
     * The generic findViewById result is inferred as RecyclerView, so an id of another view type
     * throws ClassCastException here.
     */
    static RecyclerView rv(android.app.Activity a, int id) { return a.findViewById(id); }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** A finger drags from (x, y) by (dx, dy) over the view and lets go. */
    static void drag(View v, float x, float y, float dx, float dy) {
        // One base time for the whole gesture so every event shares the down time and later events
        // carry later timestamps.
        long t = SystemClock.uptimeMillis();
        // Down at (x, y), ten moves 20 ms apart each covering a tenth of (dx, dy), e.g. dx 280
        // moves through x+28, x+56 … x+280, and the up lands on the end point at 220 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the main looper's clock by 500 ms so animations and delayed callbacks the
        // gesture started, such as a swipe-away, run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Pull to refresh: the listener the spinner calls once pulled (its animation needs drawing). */
    static void refresh(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /**
     * The latest dialog must be an androidx AlertDialog; any other dialog type throws
     * ClassCastException.
     */
    static AlertDialog latestDialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Signed out, the tab shows a login prompt instead of the list; after login it shows the
     * empty-dialogs state, a refresh brings in the partner's dialog, and a confirmed long-press
     * delete empties both the list and the server.
     */
    @Test
    public void messagesTabShowsPromptListRefreshesAndDeletes() {
        MainActivity main = mainOnTab(R.id.nav_messages);
        assertTrue(shown(main, R.id.empty_auth));
        assertFalse(shown(main, R.id.swipe));
        main.findViewById(R.id.btn_login).performClick();
        // The login button opens a LoginDialogFragment tagged "login"; it is dismissed because the
        // test logs in through the session instead.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginDialogFragment);
        ((LoginDialogFragment) main.getSupportFragmentManager().findFragmentByTag("login")).dismiss();

        JsonObject a = register(), b = register();
        login(a);
        waitFor(() -> shown(main, R.id.empty_dialogs));
        assertFalse(shown(main, R.id.empty_auth));

        // Two messages with HTML markup: the row must show the later one with its tags stripped
        // and an unread badge of 2.
        send(b, a, "<b>Привет</b>");
        send(b, a, "Как <i>дела</i>?");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        // The refresh is fired through the listener because a real pull would need the spinner
        // animation drawn.
        refresh(swipe);
        RecyclerView list = rv(main, R.id.rv);
        // Waits for the row and for the spinner to stop together, so the empty-state check that
        // follows sees the settled screen.
        waitFor(() -> list.getChildCount() == 1 && !swipe.isRefreshing());
        assertFalse(shown(main, R.id.empty_dialogs));
        View row = list.getChildAt(0);
        assertEquals(full(b), text(row, R.id.name));
        assertEquals("Как дела?", text(row, R.id.last));
        assertEquals("2", text(row, R.id.badge));
        assertTrue(row.findViewById(R.id.badge).isShown());

        row.performLongClick();
        AlertDialog dlg = latestDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0 && shown(main, R.id.empty_dialogs));
        // Polls the server until a has no dialogs, showing the delete reached the server and not
        // only the adapter.
        waitFor(() -> call(tok(a), "dialogs", null).getAsJsonArray().size() == 0);
    }

    @Test
    public void chatShowsSidesSendsAndDeletesAsTheDialogsOffer() {
        JsonObject a = register(), b = register();
        // The three messages give a's chat one incoming, one outgoing read by b and one outgoing
        // still unread, in that order.
        send(b, a, "входящее");
        send(a, b, "прочитано");
        call(tok(b), "dialogs/" + id(a), null);          // b reads a's first message
        send(a, b, "не прочитано");
        login(a);
        MainActivity main = mainOnTab(R.id.nav_messages);
        RecyclerView dialogs = rv(main, R.id.rv);
        waitFor(() -> dialogs.getChildCount() == 1);
        dialogs.getChildAt(0).performClick();
        // Robolectric only records the intent the row click starts, so ChatActivity is built from
        // it by hand; it carries the partner's id in EXTRA_USER_ID.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(id(b), open.getIntExtra(ChatActivity.EXTRA_USER_ID, 0));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals(full(b), chat.getSupportActionBar().getTitle().toString());
        RecyclerView list = rv(chat, R.id.rv);
        waitFor(() -> list.getChildCount() == 3);
        View in = list.getChildAt(0), read = list.getChildAt(1), unread = list.getChildAt(2);
        assertEquals("входящее", text(in, R.id.text));
        // The time reads as day.month.year hours:minutes with a four-digit year starting with 20.
        assertTrue(text(in, R.id.time).matches("\\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d"));
        View inBubble = in.findViewById(R.id.bubble), outBubble = unread.findViewById(R.id.bubble);
        // Outgoing bubbles sit further right than incoming ones on both edges.
        assertTrue(outBubble.getLeft() > inBubble.getLeft() && outBubble.getRight() > inBubble.getRight());
        // Ticks and the right-hand avatar show only on outgoing messages; read and unread ticks
        // differ by their color filter.
        assertFalse(in.findViewById(R.id.ticks).isShown());
        assertTrue(unread.findViewById(R.id.ticks).isShown() && unread.findViewById(R.id.avatar_right).isShown());
        assertFalse(unread.findViewById(R.id.avatar_left).isShown());
        assertNotEquals(((ImageView) read.findViewById(R.id.ticks)).getColorFilter(),
                ((ImageView) unread.findViewById(R.id.ticks)).getColorFilter());

        TextView et = chat.findViewById(R.id.et);
        // A blank text is not sent and stays in the field.
        et.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("   ", et.getText().toString());
        // After sending, the field is cleared and the chat shows the text without tags, while b's
        // dialog list shows the server stored it trimmed with the markup kept; b's unread count is
        // 2, the unread message plus this one.
        et.setText(" <b>новое</b> ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", et.getText().toString());
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("новое", text(list.getChildAt(3), R.id.text));
        JsonObject seen = call(tok(b), "dialogs", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("<b>новое</b>", seen.getAsJsonObject("last").get("text").getAsString());
        assertEquals(2, seen.get("unread_count").getAsInt());

        // The long-press dialog's positive button names the delete mode: a read outgoing message
        // offers deleting only for oneself, an unread outgoing one deleting for everyone.
        read.performLongClick();
        assertEquals("Удалить у себя", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        latestDialog().dismiss();
        unread.performLongClick();
        assertEquals("Удалить у всех", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // An incoming message offers only deleting for oneself.
        in.performLongClick();
        assertEquals("Удалить у себя", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        JsonArray forB = call(tok(b), "dialogs/" + id(a), null).getAsJsonArray();   // b reads the chat
        assertEquals(3, forB.size());                     // "for me" keeps b's copy, "for all" does not
        assertEquals("входящее", forB.get(0).getAsJsonObject().get("content").getAsString());
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performLongClick();              // "новое", read by b meanwhile: refused
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused delete shows a toast and leaves the message both in the adapter and on the
        // server.
        waitFor(() -> "Не удалось удалить сообщение".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, call(tok(a), "dialogs/" + id(b), null).getAsJsonArray().size());

        // Without EXTRA_USER_ID the chat finishes at once.
        assertTrue(Robolectric.buildActivity(ChatActivity.class).setup().get().isFinishing());
        app.session().clear();
        // With the session cleared, even an intent that names a user makes the chat finish.
        assertTrue(Robolectric.buildActivity(ChatActivity.class, open).setup().get().isFinishing());
    }

    /**
     * The session token is replaced by one the server refuses, a delete is confirmed, and the tab
     * is switched away, back and away again before the refusal is handled; the late replies must
     * be handled without an exception, and the dialog must still exist on the server.
     */
    @Test
    public void tabLeftWhileItsDeleteOrRefreshRuns() {
        JsonObject a = register(), b = register();
        send(b, a, "привет");
        login(a);
        MainActivity main = mainOnTab(R.id.nav_messages);
        RecyclerView list = rv(main, R.id.rv);
        waitFor(() -> list.getChildCount() == 1);
        app.session().saveAuth("expired", id(a), "a"); // the server refuses what follows
        list.getChildAt(0).performLongClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (list.getAdapter().getItemCount() == 1) shadowOf(Looper.getMainLooper()).runOneTask();
        // now applies each tab switch at once, so the failed delete's reply arrives after its
        // fragment was replaced.
        now(main, R.id.nav_news);
        now(main, R.id.nav_messages);
        now(main, R.id.nav_news);
        waitFor(AppTest::networkIdle);
        // Checked with a's real token: the refused delete removed nothing on the server.
        assertEquals(1, call(tok(a), "dialogs", null).getAsJsonArray().size());
    }

    /** Switches the tab before any reply is handled. */
    private static void now(MainActivity main, int navId) {
        main.findViewById(navId).performClick();
        // Applies the fragment change synchronously without running the main looper, so queued
        // network replies stay unhandled.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The search menu item opens UserSearchActivity; querying by login or by full name finds b,
     * and tapping the result opens the chat and finishes the search.
     */
    @Test
    public void userSearchFromMessagesTabOpensChat() {
        JsonObject a = register(), b = register();
        login(a);
        MainActivity main = mainOnTab(R.id.nav_messages);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UserSearchActivity.class.getName(), open.getComponent().getClassName());
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class, open).setup().get();
        TextView q = search.findViewById(R.id.et_query);
        RecyclerView list = rv(search, R.id.rv);
        String login = b.get("user_name").getAsString();
        q.setText(login);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(full(b), text(list.getChildAt(0), R.id.name));
        // The row shows the full name with the login beneath it.
        assertEquals(login, text(list.getChildAt(0), R.id.sub));
        q.setText("Full " + login);
        // The full-name query is replaced by a blank one before its reply arrives; once the
        // network is idle the list must still be empty, so the stale answer was dropped.
        q.setText(" i "); // before that search answers
        waitFor(AppTest::networkIdle);
        assertEquals(0, list.getAdapter().getItemCount());
        q.setText("Full " + login);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(b), chat.getIntExtra(ChatActivity.EXTRA_USER_ID, 0));
        assertEquals(full(b), chat.getStringExtra(ChatActivity.EXTRA_USER_NAME));
        // The search screen finishes after handing off to the chat, with the partner's id and full
        // name as extras.
        assertTrue(search.isFinishing());
    }
}
