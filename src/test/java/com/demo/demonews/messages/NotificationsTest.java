/*
 * Covers the notifications tab inside MainActivity, the separate NotificationsActivity screen and
 * the counts shown as badges on the bottom navigation. It reuses MessagesTest's helpers to
 * register users, send messages and query the server, and compares what the screens show with the
 * server's own notifications and counters. Rows are hidden by a horizontal drag across the list,
 * which swipe builds from the row's geometry.
 */
package com.demo.demonews.messages;

import static com.demo.demonews.messages.MessagesTest.call;
import static com.demo.demonews.messages.MessagesTest.drag;
import static com.demo.demonews.messages.MessagesTest.full;
import static com.demo.demonews.messages.MessagesTest.id;
import static com.demo.demonews.messages.MessagesTest.login;
import static com.demo.demonews.messages.MessagesTest.refresh;
import static com.demo.demonews.messages.MessagesTest.register;
import static com.demo.demonews.messages.MessagesTest.rv;
import static com.demo.demonews.messages.MessagesTest.send;
import static com.demo.demonews.messages.MessagesTest.tab;
import static com.demo.demonews.messages.MessagesTest.text;
import static com.demo.demonews.messages.MessagesTest.tok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.AppTest;
import com.demo.demonews.R;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.profile.NotificationsActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Notifications tab, the notifications screen and the bottom navigation's badges. */
public class NotificationsTest extends AppTest {

    static void swipe(RecyclerView list, View row) {
        // Starts a quarter of the way across the row at its vertical centre and drags 70% of the
        // width to the right, e.g. a 400 px row runs from x 100 to 380; the events go to the list,
        // so coordinates are in the list's frame.
        drag(list, row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.7f, 0);
    }

    @Test
    public void notificationsTabListsOpensAndHidesOnSwipe() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tab(c.get(), R.id.nav_notifications);
        // Signed out, the tab shows a clickable need-login text rather than a button, and tapping
        // it starts LoginActivity.
        assertTrue(shown(main, R.id.tv_need_login));
        assertFalse(shown(main, R.id.btn_login));
        main.findViewById(R.id.tv_need_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        JsonObject a = register(), b = register();
        send(b, a, "привет");
        // The server's list is read before login and sets the expected count and order of the
        // rows.
        JsonArray expected = call(tok(a), "notifications", null).getAsJsonArray();
        login(a);                                          // back from the login screen
        // Cycling the activity back to resumed stands in for returning from the login screen, so
        // the tab reloads with the new session.
        c.pause().stop().restart().resume();
        RecyclerView list = rv(main, R.id.rv_notifications);
        waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        assertFalse(shown(main, R.id.tv_need_login));
        assertFalse(shown(main, R.id.empty_container));
        // msg ends up holding the row of b's message notification; every other row must be a news
        // notification titled after its post, with rows assumed in server order and all on screen.
        int msg = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            JsonObject n = expected.get(i).getAsJsonObject();
            String title = text(list.getChildAt(i), R.id.nt_title);
            if (n.get("type").getAsString().equals("message")) {
                msg = i;
                assertEquals("Новое сообщение от: " + full(b), title);
            } else {
                assertEquals("Новая новость: " + n.get("title").getAsString(), title);
            }
        }
        list.getChildAt(msg).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(b), chat.getIntExtra("user_id", 0));
        // Picks whichever row is not the message one, so at least one news notification must
        // exist; it opens PostDetailActivity with that post's id.
        list.getChildAt(msg == 0 ? 1 : 0).performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(expected.get(msg == 0 ? 1 : 0).getAsJsonObject().get("id").getAsInt(), post.getIntExtra("id", 0));

        // Each swipe hides the top row and waits for the count to drop by one before the next,
        // e.g. three rows take three swipes down to zero; n is copied into a final local for the
        // lambda.
        for (int left = expected.size(); left > 0; left--) {
            swipe(list, list.getChildAt(0));
            int n = left - 1;
            waitFor(() -> list.getAdapter().getItemCount() == n);
        }
        assertTrue(shown(main, R.id.empty_container));
        // Confirms the hidden notifications are gone on the server too.
        waitFor(() -> call(tok(a), "notifications", null).getAsJsonArray().size() == 0);
        tab(tab(main, R.id.nav_news), R.id.nav_notifications);   // a new list, empty state still hidden
        waitFor(() -> shown(main, R.id.empty_container));
        assertEquals(0, rv(main, R.id.rv_notifications).getAdapter().getItemCount());
    }

    @Test
    public void notificationsScreenListsNewerNewsAndUnreadChatsWhileSwitchedOn() {
        JsonObject a = register(), b = register();
        send(b, a, "привет");
        login(a);
        // Setting lastNewsId to the third-newest post's id makes exactly the two posts above it
        // count as new.
        waitFor(() -> app.settings().lastNewsId() > 0);   // the start's UpdatesWorker run is over
        JsonArray page = call(null, "posts?page=1&limit=10&sort=date", null).getAsJsonArray();
        JsonObject newest = page.get(0).getAsJsonObject(), second = page.get(1).getAsJsonObject();
        int seen = page.get(2).getAsJsonObject().get("id").getAsInt();
        app.settings().setLastNewsId(seen);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = rv(screen, R.id.rv);
        // Two news rows, newest first, then one row for the unread chat.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(newest.get("title").getAsString(), text(list.getChildAt(0), R.id.nt_sub));
        assertEquals(second.get("title").getAsString(), text(list.getChildAt(1), R.id.nt_sub));
        assertEquals("Новое сообщение", text(list.getChildAt(2), R.id.nt_title));
        // The chat row's subtitle joins the partner's full name and the unread count with " • ".
        assertEquals(full(b) + " • 1", text(list.getChildAt(2), R.id.nt_sub));
        // Building the list advances lastNewsId to the newest post it showed.
        assertEquals(newest.get("id").getAsInt(), app.settings().lastNewsId());
        list.getChildAt(0).performClick();
        assertEquals(newest.get("id").getAsInt(), shadowOf(screen).getNextStartedActivity().getIntExtra("id", 0));
        list.getChildAt(2).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(b), chat.getIntExtra("user_id", 0));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe);
        refresh(swipe);
        // A refresh after that leaves only the chat row, since the news now count as seen.
        waitFor(() -> !swipe.isRefreshing() && list.getChildCount() == 1);   // the news were seen

        // lastNewsId is reset before each new screen so the news would count as new again; with
        // message notifications off only the two news rows appear.
        app.settings().setLastNewsId(seen);
        app.settings().setNotifMessagesEnabled(false);
        RecyclerView newsOnly = rv(Robolectric.buildActivity(NotificationsActivity.class).setup().get(), R.id.rv);
        waitFor(() -> newsOnly.getChildCount() == 2);
        app.settings().setLastNewsId(seen);
        // With news notifications off only the chat row appears, and lastNewsId stays where it was
        // set since no news were listed.
        app.settings().setNotifNewsEnabled(false);
        app.settings().setNotifMessagesEnabled(true);
        RecyclerView chatsOnly = rv(Robolectric.buildActivity(NotificationsActivity.class).setup().get(), R.id.rv);
        waitFor(() -> chatsOnly.getChildCount() == 1);
        assertEquals(full(b) + " • 1", text(chatsOnly.getChildAt(0), R.id.nt_sub));
        assertEquals(seen, app.settings().lastNewsId());
    }

    static BadgeDrawable badge(MainActivity main, int navId) {
        // BottomNavigationView.getBadge returns null for an item that never had a badge created.
        return ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getBadge(navId);
    }

    static boolean badgeShows(MainActivity main, int navId, int n) {
        BadgeDrawable d = badge(main, navId);
        // For n = 0 the badge must exist but be hidden, so an item that never got a badge does not
        // pass as a zero; otherwise it must be visible with exactly n.
        return n == 0 ? d != null && !d.isVisible() : d != null && d.isVisible() && d.getNumber() == n;
    }

    @Test
    public void badgesShowServerCountsAndRefreshAfterReadingAndHiding() {
        JsonObject a = register(), b = register();
        send(b, a, "раз");
        send(b, a, "два");
        login(a);
        // The expected notifications count comes from the server's counters, so the test holds
        // whatever number of news notifications exists.
        int notes = call(tok(a), "me/counters", null).getAsJsonObject().get("unread_notifications").getAsInt();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tab(c.get(), R.id.nav_messages);
        // The messages badge counts the two unread messages.
        waitFor(() -> badgeShows(main, R.id.nav_messages, 2) && badgeShows(main, R.id.nav_notifications, notes));

        RecyclerView dialogs = rv(main, R.id.rv);
        waitFor(() -> dialogs.getChildCount() == 1);
        dialogs.getChildAt(0).performClick();
        // MainActivity is paused and stopped while the chat runs and resumed after it is
        // destroyed, as with a real launch.
        c.pause().stop();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> rv(chat.get(), R.id.rv).getChildCount() == 2);
        chat.pause().stop().destroy();
        c.restart().resume();
        // Once the chat has been read, the messages badge hides and the notifications badge drops
        // by one.
        waitFor(() -> badgeShows(main, R.id.nav_messages, 0) && badgeShows(main, R.id.nav_notifications, notes - 1));

        tab(main, R.id.nav_notifications);
        RecyclerView list = rv(main, R.id.rv_notifications);
        waitFor(() -> list.getChildCount() > 0);
        swipe(list, list.getChildAt(0));
        // Hiding one notification lowers the notifications badge by one more.
        waitFor(() -> badgeShows(main, R.id.nav_notifications, notes - 2));

        app.session().clear();
        // Signing out hides both badges.
        waitFor(() -> badgeShows(main, R.id.nav_messages, 0) && badgeShows(main, R.id.nav_notifications, 0));
    }
}
