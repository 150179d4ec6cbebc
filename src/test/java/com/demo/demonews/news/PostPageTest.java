/*
 * Drives the post page, the tag feed and search results against the test server. It checks what
 * each screen shows, the optimistic like, bookmark and comment updates and their later correction
 * by the server, and the screens left to log in. Most steps start a screen, wait for it to load,
 * act on it, and then confirm the result on the server through the repository after answered.
 * Later steps often depend on state that earlier steps in the same method left, such as the
 * signed-up session or the number of comments a list holds. The last test calls HtmlUtils directly
 * on stored and inline HTML.
 */
package com.demo.demonews.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.post.PostDetailViewModel;
import com.demo.demonews.ui.post.TagPostsActivity;
import com.demo.demonews.ui.post.VideoPlayerActivity;
import com.demo.demonews.ui.search.SearchActivity;
import com.demo.demonews.util.HtmlUtils;
import com.google.android.material.chip.ChipGroup;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The post page and the tag feed; likes and bookmarks; HtmlUtils' rules on story HTML. */
public class PostPageTest extends NewsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void postPageFromTagFeedAndChip() throws Exception {
        // Row 1 is the middle post of the three the feed shows.
        RecyclerView rv = tagFeed("итоги", 3); // posts 24, 21, 11
        row(rv, 1).performClick();
        // The row click starts an intent from the feed's activity. start builds the post page from
        // that intent, and loaded waits for its title.
        PostDetailActivity p = loaded(start(next((Activity) rv.getContext())));

        assertEquals("Главные новости недели", text(p, R.id.tv_title));
        // The meta line is date, author and view count, joined by bullets. The count is matched as
        // any number.
        assertTrue(text(p, R.id.tv_meta).matches("2025-03-22 17:27:00 • ivan • \\d+ просмотров"));
        TextView body = p.findViewById(R.id.tv_body);
        assertTrue(body.getText().toString().startsWith("Главные новости недели.\n"));
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        // Takes the first inline image span of the rendered body, whose drawable is filled in
        // later.
        ImageSpan inline = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0];
        waitFor(() -> inline.getDrawable().getBounds().width() > 0); // loaded by GlideImageGetter
        waitFor(() -> loadedPicture(p.findViewById(R.id.iv_post)));
        // A post with pictures and no video shows the header picture and the image grid and hides
        // the video block.
        assertTrue(shown(p, R.id.iv_post) && shown(p, R.id.rv_images) && !shown(p, R.id.video_container));
        // This post's grid holds two images.
        assertEquals(2, ((RecyclerView) p.findViewById(R.id.rv_images)).getAdapter().getItemCount());
        assertFalse(shown(open(2), R.id.rv_images)); // one image: no grid

        ChipGroup chips = p.findViewById(R.id.chips_tags);
        assertEquals(1, chips.getChildCount());
        chips.getChildAt(0).performClick();
        Intent tag = next(p);
        assertEquals(TagPostsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("итоги", tag.getStringExtra("tag"));

        // The provider returns the same ViewModel the screen observes, so editing its LiveData
        // re-renders the live page.
        MutableLiveData<PostDetailDto> post = (MutableLiveData<PostDetailDto>) new ViewModelProvider(p).get(PostDetailViewModel.class).post();
        post.getValue().full_story = "<p><a href=\"https://x.test/\">Источник</a>, https://y.test/</p>"; // links of two kinds
        // The tag string starts with a blank entry and an empty entry and then holds 40 copies of
        // one tag. The screen ends up with 30 chips, so blank entries are dropped and the chips
        // stop at 30.
        post.getValue().tags = " ," + String.join(",", Collections.nCopies(40, "т"));
        // Setting the same object again still notifies the observers, so the body and the chips
        // are rebuilt from the edited fields.
        post.setValue(post.getValue());
        // The anchor and the bare address each become one URLSpan, which makes two spans.
        assertEquals(2, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
        assertEquals(30, chips.getChildCount());
    }

    @Test
    public void videoInlineAndFullscreen() throws Exception {
        // Post 13 carries a video, so the video block is shown.
        PostDetailActivity p = open(13);
        assertTrue(shown(p, R.id.video_container));
        Player inline = ((PlayerView) p.findViewById(R.id.player_view)).getPlayer();
        // The media item points at the server root plus the clip's path under files/video.
        assertEquals(root() + "files/video/clip.mp4", inline.getCurrentMediaItem().localConfiguration.uri.toString());
        waitFor(() -> inline.getDuration() > 0); // the server's clip was read
        p.findViewById(R.id.btn_fullscreen).performClick();
        Intent go = next(p);
        // The extras are read with the defaults -1 and true, so the values 0 and false prove the
        // page set them.
        assertEquals(root() + "files/video/clip.mp4 0 false",
                go.getStringExtra("url") + " " + go.getLongExtra("position", -1) + " " + go.getBooleanExtra("play", true));

        VideoPlayerActivity full = start(go);
        PlayerView fullView = full.findViewById(R.id.player_view);
        // The fullscreen player is moved to 600 ms and its play/pause button is pressed. Its
        // fullscreen button then closes it with a result.
        fullView.getPlayer().seekTo(600); // watched for a while
        fullView.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        fullView.findViewById(R.id.btn_fullscreen).performClick();
        // receiveResult hands the fullscreen activity's result back to the post page, just as
        // returning from it would.
        shadowOf(p).receiveResult(go, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        // The inline player resumes at the position and play state the fullscreen player handed
        // back.
        assertEquals(600L, inline.getCurrentPosition());
        assertTrue(inline.getPlayWhenReady());

        // Post 11 has its video only inside the story HTML, and the page still finds it for the
        // player.
        Player inHtml = ((PlayerView) open(11).findViewById(R.id.player_view)).getPlayer();
        assertEquals(root() + "files/video/clip.mp4", inHtml.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void likes() throws Exception {
        // A guest's like opens login and does not change anything on the server.
        PostDetailActivity guest = open(26);
        guest.findViewById(R.id.btn_like_post).performClick();
        assertLogin(guest);
        int me = signUp();
        String token = app.session().token();
        PostDetailActivity p = open(26);
        int was = num(p.findViewById(R.id.tv_like_post_count));
        p.findViewById(R.id.btn_like_post).performClick();
        // The count rises as soon as the button is clicked, before any answer comes back.
        assertEquals(was + 1, num(p.findViewById(R.id.tv_like_post_count)));
        // The liked state tints the icon with the theme's primary colour.
        assertEquals(new PorterDuffColorFilter(primary(), PorterDuff.Mode.SRC_ATOP), ((ImageView) p.findViewById(R.id.btn_like_post)).getColorFilter());
        SearchActivity s = start(new Intent(app, SearchActivity.class).putExtra("q", "аккумулятор"));
        RecyclerView found = s.findViewById(R.id.rv_results);
        // The search for this word finds one post.
        waitFor(() -> found.getAdapter().getItemCount() == 1); // post 12
        row(found, 0).findViewById(R.id.post_likes).performClick();
        // After the calls finish, the server reports both posts as liked by this user.
        answered();
        assertTrue(repo().post(26).execute().body().data.liked && repo().post(12).execute().body().data.liked);

        RecyclerView feed = tagFeed("выставки", 1); // post 25
        TextView card = row(feed, 0).findViewById(R.id.post_likes);
        int shown = num(card);
        // signUp switches the session to a second user, who likes post 25 directly. The next line
        // restores the first user with the saved token.
        signUp(); // someone else likes it meanwhile
        repo().likePost(25, true).execute();
        app.session().saveAuth(token, me, "me");
        card.performClick();
        // The click shows one more like at once, computed from the stale card count.
        assertEquals(shown + 1, num(card));
        assertEquals(primary(), card.getCurrentTextColor());
        // The server's answer replaces the local count. If the card showed 5, the click shows 6
        // and the answer brings 7, because it includes the other user's like.
        waitFor(() -> num(row(feed, 0).findViewById(R.id.post_likes)) == shown + 2);
        // With a token the server rejects, the like fails and the count stays at the value the
        // server last gave.
        app.session().saveAuth("expired", me, "me");
        row(feed, 0).findViewById(R.id.post_likes).performClick();
        waitFor(() -> "Не удалось поставить лайк".equals(toast()));
        assertEquals(shown + 2, num(row(feed, 0).findViewById(R.id.post_likes)));
        app.session().clear();
        // With no session, a click leaves the count unchanged and opens login.
        row(feed, 0).findViewById(R.id.post_likes).performClick();
        assertEquals(shown + 2, num(row(feed, 0).findViewById(R.id.post_likes)));
        row(found, 0).findViewById(R.id.post_likes).performClick();
        // Each screen opens login from its own activity, so both the feed and the search screen
        // record a login intent.
        assertLogin((Activity) feed.getContext());
        assertLogin(s);
    }

    @Test
    public void bookmarks() throws Exception {
        PostDetailActivity guest = open(25);
        // The bookmark action in the toolbar menu needs a session. A guest is sent to login.
        menu(guest, R.id.action_bookmark);
        assertLogin(guest);
        int me = signUp();
        String token = app.session().token();
        PostDetailActivity p = open(25);
        menu(p, R.id.action_bookmark);
        assertEquals("Добавлено в закладки", toast());
        // The filled icon shows before the server has answered.
        assertEquals(R.drawable.ic_bookmark_filled, icon(p));
        answered();
        assertTrue(bookmarked(25));
        // The test toggles the bookmark directly, so the server has it removed while the page
        // still shows it filled.
        repo().toggleBookmark(25).execute(); // removed elsewhere meanwhile
        menu(p, R.id.action_bookmark);
        // The tap flips the icon locally to outline. The server toggles again, which adds the
        // bookmark back, and the page follows the server's state.
        assertEquals(R.drawable.ic_bookmark, icon(p));
        answered();
        assertEquals(R.drawable.ic_bookmark_filled, icon(p)); // the server's toggle put it back
        app.session().saveAuth("expired", me, "me");
        // A rejected token brings a failure toast and leaves the filled icon that matches the
        // server.
        menu(p, R.id.action_bookmark);
        answered();
        assertEquals("Не удалось изменить закладку", toast());
        assertEquals(R.drawable.ic_bookmark_filled, icon(p));

        app.session().saveAuth(token, me, "me");
        RecyclerView feed = tagFeed("кино", 1); // post 26
        // A long press on a feed row bookmarks its post.
        row(feed, 0).performLongClick();
        answered();
        assertTrue(bookmarked(26));
        app.session().clear();
        // Without a session the long press opens login and does not call the server.
        row(feed, 0).performLongClick();
        assertLogin((Activity) feed.getContext());
    }

    @Test
    public void comments() throws Exception {
        PostDetailActivity guest = open(1);
        RecyclerView list = guest.findViewById(R.id.rv_comments);
        // Post 1 has at least three comments. The second is a reply and shows whose comment it
        // answers.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        assertEquals("Иван Петров", text(row(list, 0), R.id.comment_author));
        assertEquals("Ответ для Анна Смирнова", text(row(list, 1), R.id.comment_reply_to));
        // A guest sees the sign-in prompt in place of the comment form.
        assertTrue(shown(guest, R.id.block_auth_required) && !shown(guest, R.id.block_add_comment));
        guest.findViewById(R.id.block_auth_required).performClick();
        assertLogin(guest);

        signUp();
        PostDetailActivity p = open(26);
        RecyclerView rv = p.findViewById(R.id.rv_comments);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        int n = rv.getAdapter().getItemCount();
        EditText et = p.findViewById(R.id.et_comment);
        View send = p.findViewById(R.id.btn_send);
        // Text made only of spaces is not sent and does not add a row.
        et.setText("  ");
        send.performClick();
        assertEquals(n, rv.getAdapter().getItemCount());
        et.setText("Схожу в выходные");
        send.performClick();
        // The comment count in the title rises as soon as the comment is sent.
        assertEquals("Комментарии (" + (n + 1) + ")", text(p, R.id.tv_comments_title)); // shown at once
        // The local row's placeholder date is replaced once the server returns the stored comment.
        waitFor(() -> !text(row(rv, 0), R.id.comment_date).equals("только что")); // replaced by the server's
        assertEquals("Схожу в выходные", text(row(rv, 0), R.id.comment_text));
        assertEquals(n + 1, rv.getAdapter().getItemCount());

        // New comments go to the top. The new row at 0 shifted every old row down by one, so the
        // oldest comment is now at n.
        assertEquals("Советую сходить.", text(row(rv, n), R.id.comment_text));
        row(rv, n).findViewById(R.id.comment_reply_btn).performClick();
        TextView replying = p.findViewById(R.id.tv_replying);
        assertTrue(replying.isShown() && replying.getText().toString().startsWith("Ответ пользователю: anna"));
        // Replying prefills the field with a mention of the comment's author.
        assertEquals("@anna, ", et.getText().toString());
        // Tapping the replying banner cancels the reply and hides the banner.
        replying.performClick();
        assertFalse(replying.isShown());
        row(rv, n).findViewById(R.id.comment_reply_btn).performClick();
        et.append("спасибо!");
        send.performClick();
        // The reply is sent with its parent, so the server's copy shows the reply-to line.
        waitFor(() -> text(row(rv, 0), R.id.comment_reply_to).equals("Ответ для Анна Смирнова")); // parent sent
        assertEquals("@anna, спасибо!", text(row(rv, 0), R.id.comment_text));

        // After the second new comment, the same old comment has moved down to n+1.
        int likes = num(row(rv, n + 1).findViewById(R.id.comment_like_count));
        row(rv, n + 1).findViewById(R.id.comment_like_btn).performClick();
        assertEquals(likes + 1, num(row(rv, n + 1).findViewById(R.id.comment_like_count)));
        answered();
        // The first server page of up to 100 comments is in the screen's order, so index n+1 is
        // the comment that was liked.
        assertTrue(repo().comments(26, 1, 100).execute().body().data[n + 1].liked);
    }

    @Test
    public void reportAndShare() throws Exception {
        int me = signUp();
        PostDetailActivity p = open(26);
        // The server's report count is taken first so that exactly one new report can be checked.
        int reports = server.reports().size();
        // An empty reason is refused with a toast, and no report is sent.
        report(p, "");
        assertEquals("Введите текст жалобы", toast());
        report(p, "Спам в тексте");
        waitFor(() -> "Жалоба отправлена".equals(toast()));
        assertEquals(reports + 1, server.reports().size());
        // The server stores a report as post id, user id and reason, joined by colons.
        assertTrue(server.reports().contains("26:" + me + ":Спам в тексте"));

        menu(p, R.id.action_more);
        pickPopup("Поделиться");
        Intent chooser = next(p);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the post title, a line break, and the post's address under the site
        // root.
        assertEquals("Премьера фильма собрала полный зал\n" + root() + "26-post-26", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void htmlUtilsOnStoryHtml() throws Exception {
        String story = repo().post(11).execute().body().data.full_story;
        // The stored story of post 11 needs no change, so prepareStoryHtml returns it as it is.
        assertEquals(story, HtmlUtils.prepareStoryHtml(story));
        assertEquals(root() + "files/img/teal.png", HtmlUtils.extractFirstImageUrl(story));
        assertEquals(root() + "files/video/clip.mp4", HtmlUtils.extractFirstVideoUrl(story));
        assertEquals("Итоги года в мире гаджетов.\n\nПодробности читайте в материале нашего корреспондента.", HtmlUtils.stripHtml(story));

        // The leading space is trimmed, the relative path gets the server root, and &amp; is
        // decoded to &.
        assertEquals(root() + "files/a.png?w=1&h=2", HtmlUtils.normalizeUrl(" /files/a.png?w=1&amp;h=2"));
        // A link to a .webm file counts as a video and comes before the later video tag, so it is
        // returned as written, without the root.
        assertEquals("/v/1.webm", HtmlUtils.extractFirstVideoUrl("<a href=\"/v/1.webm\">1</a><video src=\"2.mp4\">"));
        // A bare address in the text is found, and its query is kept.
        assertEquals("https://cdn.test/v.mp4?t=1", HtmlUtils.extractFirstVideoUrl("<p>см. https://cdn.test/v.mp4?t=1 тут</p>"));
        // CRLF and LF both become <br>, and the trailing line break is dropped.
        assertEquals("Раз<br>Два", HtmlUtils.prepareStoryHtml("Раз\r\nДва\n"));
        // Script and style blocks are removed whatever the case of their tags.
        assertEquals("<p>a</p>", HtmlUtils.prepareStoryHtml("<p>a</p><script>x()</script><STYLE>p{}</STYLE>"));
        // Entities are decoded once: &amp;lt; becomes &lt;, &nbsp; becomes a space, and the
        // decimal, hex and named forms give «, A and ». The closing paragraph tag becomes a line
        // break.
        assertEquals("a &lt; b «cA»\nd", HtmlUtils.stripHtml("<p>a &amp;lt; b&nbsp;&#171;c&#x41;&raquo;</p>d"));
    }

    private void report(PostDetailActivity p, String reason) {
        menu(p, R.id.action_more);
        pickPopup("Пожаловаться");
        // The report item opens a dialog, which is the latest dialog shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(reason);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's button posted, such as the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PostDetailActivity open(int id) throws Exception {
        return loaded(start(new Intent(app, PostDetailActivity.class).putExtra("id", id)));
    }

    private static PostDetailActivity loaded(PostDetailActivity a) {
        // A non-empty title is taken as the sign that the post has loaded.
        waitFor(() -> !text(a, R.id.tv_title).isEmpty());
        return a;
    }

    /**
     * The base URL ends in api/. Removing it leaves the site root that file and post addresses
     * hang from.
     */
    private String root() { return server.baseUrl().replace("api/", ""); }

    private int primary() { return ContextCompat.getColor(app, R.color.md_theme_primary); }

    private static int icon(Activity a) {
        // Idling first lets any posted menu update set the icon before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow drawable reports the resource id it was created from, so the two bookmark
        // icons can be told apart.
        return shadowOf(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId();
    }

    /**
     * Throws if the view holds anything other than a plain integer.
     */
    private static int num(TextView t) { return Integer.parseInt(t.getText().toString()); }

    private static boolean bookmarked(int id) throws Exception {
        // Only the first 50 bookmarks on page 1 are searched.
        return Arrays.stream(repo().bookmarks(1, 50).execute().body().data).anyMatch(p -> p.id == id);
    }
}
