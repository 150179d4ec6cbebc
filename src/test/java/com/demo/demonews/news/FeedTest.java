/*
 * Exercises the news tab's category feeds, the post search screen and PostListViewModel directly,
 * against the test server. It extends NewsTest, whose helpers start activities, read rows and
 * titles, open menus and wait until calls are answered. Network trouble is staged with holdCalls,
 * which points ApiClient at a local socket the test never accepts from; each such test restores
 * the server's base URL in a finally block so later tests are unaffected. Server order and titles
 * come from repo() to compare with what the UI shows.
 */
package com.demo.demonews.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.R;
import com.demo.demonews.data.SettingsManager;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.post.PostListViewModel;
import com.demo.demonews.ui.post.TagPostsActivity;
import com.demo.demonews.ui.search.SearchActivity;
import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The news tab: category feeds with paging, refresh and sort, search; PostListViewModel's rules. */
public class FeedTest extends NewsTest {

    @Test
    public void feedShowsCardsPagesRefreshesOpensFails() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        RecyclerView rv = feed(main, 3);
        // The first page holds ten cards.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        rv.scrollBy(0, 100000); // near the end: the next page, which is short and ends the feed
        waitFor(() -> rv.getAdapter().getItemCount() > 10);
        // Once a short page has ended the feed, a further scroll requests nothing and the count
        // stays.
        int all = rv.getAdapter().getItemCount();
        rv.scrollBy(0, 100000);
        idle(1000);
        assertEquals(all, rv.getAdapter().getItemCount());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rv.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());

        // Only the first card uses the layout with featured media.
        assertTrue(row(rv, 0).findViewById(R.id.featured_media) != null && row(rv, 1).findViewById(R.id.featured_media) == null);
        int video = titles(rv).indexOf("Видео: как собирают спутник");
        View card = row(rv, video);
        assertEquals("Видео: как собирают спутник. Коротко о главном.", text(card, R.id.post_desc));
        // The video post shows its badge and loads its picture, while the next card has no badge;
        // tapping the video card opens post 13.
        assertEquals(View.VISIBLE, card.findViewById(R.id.post_video_badge).getVisibility());
        waitFor(() -> loadedPicture(card.findViewById(R.id.post_image)));
        assertEquals(View.GONE, row(rv, video + 1).findViewById(R.id.post_video_badge).getVisibility()); // post 12
        row(rv, video).performClick();
        assertEquals(13, next(main).getIntExtra("id", 0));

        // Closing the socket at once leaves nothing listening on that port, so the tag feed's
        // request fails fast and shows the network-unavailable toast.
        holdCalls().close(); // nothing listens there now
        try {
            start(new Intent(app, TagPostsActivity.class));
            waitFor(() -> String.valueOf(toast()).startsWith("Сеть недоступна"));
        } finally {
            ApiClient.setBaseUrl(server.baseUrl());
        }
    }

    @Test
    public void sortReordersFeedAndIsKept() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        RecyclerView rv = feed(main, 5);
        // The feed starts in the server's date order.
        assertEquals(serverTitles("date"), titles(rv));
        menu(main, R.id.action_sort);
        // Picking sort by likes in the popup reorders the feed to the server's likes order and
        // stores "likes" in the settings.
        pickPopup("По лайкам");
        List<String> byLikes = serverTitles("likes");
        assertNotEquals(serverTitles("date"), byLikes);
        waitFor(() -> titles(rv).equals(byLikes));
        assertEquals("likes", new SettingsManager(app).newsSort());
        // A new MainActivity starts with the stored order.
        assertEquals(byLikes, titles(feed(start(new Intent(app, MainActivity.class)), 5)));

        main.findViewById(R.id.nav_profile).performClick();
        idle(0);
        // The sort action is hidden on the profile tab.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sort).isVisible());
    }

    @Test
    public void searchAfterTypingEmptyBlankAndQ() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        menu(main, R.id.action_search);
        SearchActivity s = start(next(main));
        EditText et = s.findViewById(R.id.et_search);
        RecyclerView rv = s.findViewById(R.id.rv_results);
        et.setText("alpha");
        // Still empty 300 ms after typing, so the search waits for a pause in typing; 100 ms more
        // lets it run and find at least three posts.
        idle(300);
        assertEquals(0, rv.getAdapter().getItemCount()); // still typing
        idle(100);
        waitFor(() -> rv.getAdapter().getItemCount() >= 3);
        assertFalse(shown(s, R.id.tv_empty));
        type(et, "нетакогослова");
        waitFor(() -> shown(s, R.id.tv_empty) && rv.getAdapter().getItemCount() == 0);
        // A blank query shows no results.
        type(et, "   ");
        assertEquals(0, rv.getAdapter().getItemCount());
        ServerSocket held = holdCalls();
        try {
            SearchActivity h = start(new Intent(app, SearchActivity.class));
            type(h.findViewById(R.id.et_search), "alpha");
            // The held search is replaced by a blank query before it answers; no progress shows,
            // and when closing the socket fails the held call, no network toast appears, so the
            // stale failure is dropped.
            type(h.findViewById(R.id.et_search), "   "); // before that search answers
            assertFalse(shown(h, R.id.progress));
            held.close();
            answered();
            assertFalse(String.valueOf(toast()).startsWith("Сеть недоступна"));
        } finally {
            // Closing twice is harmless for a ServerSocket, so the finally covers a failure before
            // the first close.
            held.close();
            ApiClient.setBaseUrl(server.baseUrl());
        }

        SearchActivity q = start(new Intent(app, SearchActivity.class).putExtra("q", "Gamma"));
        RecyclerView qrv = q.findViewById(R.id.rv_results);
        waitFor(() -> qrv.getAdapter().getItemCount() > 0); // the clock stands: searched at once
    }

    /**
     * With a token the server refuses, a like and a long-press bookmark are sent and the feed is
     * left at once; answered waits until their failures are handled without an exception.
     */
    @Test
    public void likeAndBookmarkAnsweredAfterTheFeedIsLeft() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        View card = row(feed(main, 1), 0);
        app.session().saveAuth("expired", 1, "me"); // the server refuses both
        card.findViewById(R.id.post_likes).performClick();
        card.performLongClick();
        main.findViewById(R.id.nav_profile).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        answered();
    }

    @Test
    public void pagingAndGenerationGuard() {
        PostListViewModel vm = new PostListViewModel();
        int[] loads = {0};
        // Counts each switch of loading to true, that is each request the view model starts.
        vm.loading().observeForever(l -> { if (l) loads[0]++; });
        vm.resetAndLoad(0, " alpha ", 2); // posts 9, 4, 1 carry the tag
        // A page size of two over three tagged posts: the first load gets two, the next gets one
        // short page and ends the feed, so a third loadNext starts nothing; the padded tag finds
        // the same posts as the trimmed one.
        settle(loads, 1);
        vm.loadNext(2);
        settle(loads, 2);
        vm.loadNext(2); // the short page ended the feed
        settle(loads, 2);
        assertEquals(List.of(9, 4, 1), ids(vm));

        // With a page size of three the first page is full, so one more request is made, returns
        // nothing and ends the feed.
        vm.resetAndLoad(0, "alpha", 3); // a full page asks once more, gets none, and ends
        settle(loads, 3);
        vm.loadNext(3);
        settle(loads, 4);
        vm.loadNext(3);
        settle(loads, 4);
        assertEquals(List.of(9, 4, 1), ids(vm));

        vm.resetAndLoad(5, null, 10); // replaced at once: its reply is dropped
        vm.resetAndLoad(0, "хоккей", 10);
        // A reset replaced before the looper runs adds only one load in all, and only the newer
        // query's post remains.
        settle(loads, 5);
        assertEquals(List.of(22), ids(vm));
        vm.resetAndLoad(5, null, 10); // replaced while its request is in flight
        idle(0);
        vm.resetAndLoad(0, "марафон", 10);
        // A reset whose request already started adds a load of its own, so two are counted, and
        // its reply is still dropped in favour of the newer query.
        settle(loads, 7);
        assertEquals(List.of(23), ids(vm));
    }

    /** Waits for all answers; loading was seen on n times in all. */
    private static void settle(int[] loads, int n) {
        // Waits until n loads have started, lets every reply be handled, then checks for exactly
        // n, so an extra request fails the test.
        waitFor(() -> loads[0] >= n);
        answered();
        assertEquals(n, loads[0]);
    }

    private static List<Integer> ids(PostListViewModel vm) {
        List<Integer> ids = new ArrayList<>();
        // Reads the posts LiveData's current value, which must be non-null after a load.
        for (PostDto p : vm.posts().getValue()) ids.add(p.id);
        return ids;
    }

    /** The feed of the category tab at tab, picked as the user does. */
    private static RecyclerView feed(MainActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.tab_categories);
        // Waits for the seven category tabs, clicks one as the user would and idles a second so
        // the pager settles.
        waitFor(() -> tabs.getTabCount() == 7);
        tabs.getTabAt(tab).view.performClick();
        idle(1000);
        // The page's fragment is found inside the "news" fragment by the tag "f" plus the tab
        // index, and its posts list must have items before it is returned.
        RecyclerView rv = main.getSupportFragmentManager().findFragmentByTag("news").getChildFragmentManager()
                .findFragmentByTag("f" + tab).requireView().findViewById(R.id.rv_posts);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    private static List<String> serverTitles(String sort) throws Exception {
        List<String> t = new ArrayList<>();
        // Calls the repository synchronously with the given sort to get the server's own title
        // order for comparison.
        for (PostDto p : repo().posts(6, 1, 10, sort, null).execute().body().data) t.add(p.title);
        return t;
    }

    private static void type(EditText et, String text) {
        et.setText(text);
        // 400 ms passes the typing pause the search waits for.
        idle(400);
    }

    /** Points the app at a server that answers nothing; closing it fails the calls it holds. */
    private static ServerSocket holdCalls() throws Exception {
        // Port 0 lets the system pick a free port; with a backlog of 50, connections queue without
        // being accepted, so calls hang until the socket is closed.
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ApiClient.setBaseUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getLocalPort() + "/api/");
        return s;
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; idle(0) runs only what is
     * already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
