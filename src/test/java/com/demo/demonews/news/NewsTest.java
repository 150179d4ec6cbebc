/*
 * Shared helpers for the news tests. They create throwaway server users, start the screens the
 * app's intents name, search view trees, and wait on asynchronous loads with the waitFor inherited
 * from AppTest. A typical test opens a screen with start, reads the intent it fired with next, and
 * waits for list rows with tagFeed or row. Before checking server state through repo, it calls
 * answered so the app's OkHttp calls have finished. The session that signUp writes is app-wide
 * state that every later screen and repository call reads.
 */
package com.demo.demonews.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.AppTest;
import com.demo.demonews.R;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.TagPostsActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the news tests. */
abstract class NewsTest extends AppTest {

    /** Logs in a new user of this test alone, so the server state other tests read stays as it was. */
    protected int signUp() throws Exception {
        // The nanoTime suffix gives each call its own user name and e-mail, so register never
        // meets a name an earlier call took.
        String name = "n4_" + System.nanoTime();
        // The call runs synchronously, and body().data is read with no check, so a failed
        // registration ends the test right here with an exception.
        AuthDto a = new AuthRepository().register(name, name + "@mail.test", "pw12345", "Тест").execute().body().data;
        // Writing the new token into the session logs the whole app in as this user for every
        // screen and request that follows.
        app.session().saveAuth(a.token, a.user_id, a.user_name);
        return a.user_id;
    }

    /** Starts the activity the app's intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so the intent must be
        // explicit. The unchecked cast relies on the caller's T matching that class.
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume. visible attaches its window,
        // so views get laid out and can take clicks.
        return Robolectric.buildActivity(c, intent).setup().visible().get();
    }

    /**
     * Removes and returns the intent the activity started, or null if it started none, so each
     * started screen can be read only once.
     */
    protected static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Consumes the next started intent and checks that it opens the login screen.
     */
    protected static void assertLogin(Activity a) { assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName()); }

    protected static NewsRepository repo() { return new NewsRepository(); }

    protected static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Taps the row titled title in the popup menu shown last. */
    protected void pickPopup(String title) {
        // Takes the first ListView found depth-first in the content of the last popup window the
        // app showed.
        ListView list = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // contentEquals compares directly with the item's CharSequence title, which may be
            // styled text and not a String.
            if (title.contentEquals(((android.view.MenuItem) list.getItemAtPosition(i)).getTitle())) {
                // getChildAt(i) treats the child index as the adapter position, which holds only
                // while the popup list has not scrolled.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // No row carries the title, so the test fails and names the title it looked for.
        throw new AssertionError(title);
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View v, Class<V> type) {
        // The search is pre-order: the view itself is checked before its children, so the
        // outermost match wins. The result is null when nothing matches.
        if (type.isInstance(v)) return (V) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** The tag feed a tag chip opens, once its count posts show. */
    protected RecyclerView tagFeed(String tag, int count) throws Exception {
        // The feed reads the tag from the "tag" extra.
        Activity a = start(new Intent(app, TagPostsActivity.class).putExtra("tag", tag));
        RecyclerView rv = find(a.findViewById(R.id.container), RecyclerView.class);
        // The wait ends only when the adapter holds exactly count items. A feed that settles on
        // any other size never satisfies it.
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        return rv;
    }

    protected static View row(RecyclerView rv, int pos) {
        // Only bound, on-screen positions have a view holder, so the list scrolls first and then
        // waits for the holder to appear.
        rv.scrollToPosition(pos);
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    protected static List<String> titles(RecyclerView rv) {
        List<String> t = new ArrayList<>();
        // Each title is read through row, so every position is scrolled into view before its text
        // is taken.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) t.add(text(row(rv, i), R.id.post_title));
        return t;
    }

    protected static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    protected static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** Waits until every request sent has been answered and its callback has run. */
    protected static void answered() {
        // The app's own client is reached through ApiClient's call factory. Its dispatcher counts
        // the app's calls, not calls the tests make themselves.
        okhttp3.Dispatcher calls = ((OkHttpClient) ApiClient.get().callFactory()).dispatcher();
        // In OkHttp's asynchronous dispatch a call counts as running until its callback returns,
        // so zero means the callbacks have run.
        waitFor(() -> calls.runningCallsCount() == 0);
    }

    /**
     * Returns the text of the latest toast shown anywhere in the test, or null before any toast
     * has appeared.
     */
    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
