/*
 * Shows one news post, chosen by the id in the launching intent, and lets a signed-in user like,
 * bookmark, report, share and comment on it. The view model loads the post and its comments. Its
 * observers fill in the title, meta line, HTML body, video, main image, image grid and tag chips.
 * Likes, bookmarks and new comments change the screen first, then keep, replace or roll back that
 * change when the repository callback answers. commentList is the local copy behind
 * renderComments, and both the comments observer and the send and like callbacks change it. The
 * player is built lazily, paused in onStop and released in onDestroy or when a post has no video.
 */
package com.demo.demonews.ui.post;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CommentDto;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.adapter.CommentAdapter;
import com.demo.demonews.ui.post.adapter.ImageGridAdapter;
import com.demo.demonews.util.GlideImageGetter;
import com.demo.demonews.util.Haptics;
import com.demo.demonews.util.HtmlUtils;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements CommentAdapter.Listener, so the comment adapter sends like and reply taps to onLike
 * and onReply here.
 */
public class PostDetailActivity extends AppCompatActivity implements CommentAdapter.Listener {
    /**
     * Intent key for the post id. If the extra is missing, postId becomes 0, and 0 is still passed
     * to loadPost and loadComments.
     */
    public static final String EXTRA_ID = "id";

    private PostDetailViewModel vm;
    private CommentAdapter commentAdapter;
    private ImageGridAdapter imagesAdapter;

    private TextView tvCommentsCount, tvCommentsTitle, tvReplying;
    private int postId;
    private final NewsRepository repo = new NewsRepository();
    /**
     * Working list of the comments on screen. The server list from the view model replaces it
     * wholesale, and comments sent from this screen are inserted at index 0.
     */
    private final ArrayList<CommentDto> commentList = new ArrayList<>();
    /**
     * Parent id for the next comment sent; 0 means a top-level comment. Only setReplyMode changes
     * it.
     */
    private int replyParentId = 0;
    private String replyToName = "";
    /**
     * Drives the bookmark icon in onPrepareOptionsMenu. It is filled from the post, flipped at
     * once on tap and corrected by the toggle callback.
     */
    private boolean bookmarked = false;

    /**
     * Null until setupVideo builds it, and null again after releasePlayer.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private View videoContainer;

    /**
     * Pushes the list to the adapter as an array and sets both count views from the list size.
     * After this runs, the counts show the loaded comments rather than dto.comments_count.
     */
    private void renderComments() {
        commentAdapter.submit(commentList.toArray(new CommentDto[0]));
        tvCommentsCount.setText(String.valueOf(commentList.size()));
        tvCommentsTitle.setText("Комментарии (" + commentList.size() + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        postId = getIntent().getIntExtra(EXTRA_ID, 0);

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMeta = findViewById(R.id.tv_meta);
        ChipGroup chipsTags = findViewById(R.id.chips_tags);
        TextView tvBody = findViewById(R.id.tv_body);
        tvBody.setLinksClickable(true);
        tvBody.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        ImageView ivPost = findViewById(R.id.iv_post);

        videoContainer = findViewById(R.id.video_container);
        playerView = findViewById(R.id.player_view);
        ImageView btnFullscreen = findViewById(R.id.btn_fullscreen);

        // Полноэкранное окно (с сохранением позиции/play)
        btnFullscreen.setOnClickListener(v -> {
            if (currentVideoUrl == null || currentVideoUrl.isEmpty()) return;
            Intent i = new Intent(this, VideoPlayerActivity.class);
            i.putExtra("url", currentVideoUrl);
            // These defaults, position 0 and playing, are sent when no player exists yet or
            // reading from it throws.
            long pos = 0L;
            boolean play = true;
            try {
                if (player != null) {
                    pos = player.getCurrentPosition();
                    play = player.getPlayWhenReady();
                }
            } catch (Throwable ignored) {}
            i.putExtra("position", pos);
            i.putExtra("play", play);
            // The returned position and play flag are applied in onActivityResult under
            // REQ_FULLSCREEN.
            startActivityForResult(i, REQ_FULLSCREEN);
        });

        RecyclerView rvImages = findViewById(R.id.rv_images);
        // Extra post images are laid out in two columns.
        rvImages.setLayoutManager(new GridLayoutManager(this, 2));
        imagesAdapter = new ImageGridAdapter();
        rvImages.setAdapter(imagesAdapter);

        ImageView btnLikePost = findViewById(R.id.btn_like_post);
        TextView tvLikePostCount = findViewById(R.id.tv_like_post_count);

        tvCommentsCount = findViewById(R.id.tv_comments_count);
        tvCommentsTitle = findViewById(R.id.tv_comments_title);
        RecyclerView rvComments = findViewById(R.id.rv_comments);
        rvComments.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new CommentAdapter(this);
        rvComments.setAdapter(commentAdapter);

        // Блоки авторизации для комментариев
        View blockAuth = findViewById(R.id.block_auth_required);
        View blockAdd  = findViewById(R.id.block_add_comment);
        // Which comment block is shown is decided once, here in onCreate, from the login state at
        // that moment.
        if (DemoNewsApp.get().session().isLoggedIn()) {
            blockAuth.setVisibility(View.GONE);
            blockAdd.setVisibility(View.VISIBLE);
        } else {
            blockAuth.setVisibility(View.VISIBLE);
            blockAdd.setVisibility(View.GONE);
            blockAuth.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        }

        EditText etComment = findViewById(R.id.et_comment);
        ImageButton btnSend = findViewById(R.id.btn_send);
        tvReplying = findViewById(R.id.tv_replying);

        vm = new ViewModelProvider(this).get(PostDetailViewModel.class);

        // One-element array so the click lambda and the network callbacks can change the liked
        // flag they all share. The post observer sets it, a tap flips it, and a failed request
        // flips it back.
        final boolean[] likedState = new boolean[]{false};

        // Runs for each new post value; a null value leaves the screen untouched.
        vm.post().observe(this, dto -> {
            if (dto == null) return;

            tvTitle.setText(dto.title);
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(dto.title);

            tvMeta.setText(
                    (dto.date == null ? "" : dto.date) + " • " +
                            (dto.author == null ? "" : dto.author) + " • " +
                            dto.views + " просмотров"
            );

            // Uses full_story when it is non-empty and falls back to short_story otherwise.
            String storyHtml = (dto.full_story != null && !dto.full_story.isEmpty()) ? dto.full_story : dto.short_story;
            storyHtml = HtmlUtils.prepareStoryHtml(storyHtml);

            Html.ImageGetter ig = new GlideImageGetter(tvBody, this);
            // GlideImageGetter loads the inline images of the story into tvBody.
            Spanned html = Html.fromHtml(storyHtml, Html.FROM_HTML_MODE_LEGACY, ig, null);
            tvBody.setText(html);
            android.text.style.URLSpan[] anchors = html.getSpans(0, html.length(), android.text.style.URLSpan.class);
            android.text.util.Linkify.addLinks(tvBody, android.text.util.Linkify.WEB_URLS);
            // Linkify drops the links already in the text, so the story's own <a> links are put back.
            for (android.text.style.URLSpan a : anchors) ((android.text.Spannable) tvBody.getText()).setSpan(a, html.getSpanStart(a), html.getSpanEnd(a), 0);
            tvBody.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

            tvLikePostCount.setText(String.valueOf(dto.like_count));
            // Server counts are shown until the comment list arrives and renderComments overwrites
            // them with the list size.
            tvCommentsCount.setText(String.valueOf(dto.comments_count));
            tvCommentsTitle.setText("Комментарии (" + dto.comments_count + ")");

            likedState[0] = dto.liked;
            // Primary color means liked and grey means not liked. The click handler and the
            // failure handler below use the same rule.
            btnLikePost.setColorFilter(getResources().getColor(dto.liked ? R.color.md_theme_primary : android.R.color.darker_gray));

            bookmarked = dto.bookmarked;
            // Makes the menu run onPrepareOptionsMenu again so the bookmark icon matches the new
            // value.
            invalidateOptionsMenu();

            // Takes the post's own video_url if set, otherwise the first video found in the story
            // HTML, then normalizes it. A null result becomes an empty string, which means no
            // video.
            String vurl = (dto.video_url != null && !dto.video_url.isEmpty()) ? dto.video_url : HtmlUtils.extractFirstVideoUrl(storyHtml);
            vurl = HtmlUtils.normalizeUrl(vurl);
            currentVideoUrl = vurl == null ? "" : vurl;
            if (currentVideoUrl != null && !currentVideoUrl.isEmpty()) {
                // setupVideo reuses an existing player and swaps its media item. A post without a
                // video releases the player and hides its container.
                setupVideo(currentVideoUrl); videoContainer.setVisibility(View.VISIBLE);
            } else { releasePlayer(); videoContainer.setVisibility(View.GONE); }

            // Same rule as for video: the post's image_url first, otherwise the first image in the
            // story HTML.
            String imageUrl = (dto.image_url != null && !dto.image_url.isEmpty()) ? dto.image_url : HtmlUtils.extractFirstImageUrl(storyHtml);
            imageUrl = HtmlUtils.normalizeUrl(imageUrl);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                ivPost.setVisibility(View.VISIBLE);
                Glide.with(this).load(imageUrl).centerCrop().into(ivPost);
            } else {
                ivPost.setVisibility(View.GONE);
            }

            // The grid is shown only for two or more images; zero or one image hides it.
            if (dto.images != null && dto.images.length > 1) {
                rvImages.setVisibility(View.VISIBLE);
                imagesAdapter.submit(dto.images);
            } else {
                rvImages.setVisibility(View.GONE);
            }

            // Tags arrive as one comma-separated string. Pieces are trimmed and blanks skipped, so
            // "news, , sport" gives two chips. If anything throws, the whole chip group is hidden.
            try {
                chipsTags.removeAllViews();
                String tags = dto.tags == null ? "" : dto.tags.trim();
                if (tags.isEmpty()) {
                    chipsTags.setVisibility(View.GONE);
                } else {
                    int count = 0;
                    for (String t : tags.split(",")) {
                        if (t == null) continue;
                        String tag = t.trim();
                        if (tag.isEmpty()) continue;
                        com.google.android.material.chip.Chip chip = new com.google.android.material.chip.Chip(this);
                        chip.setText(tag);
                        chip.setClickable(true);
                        chip.setCheckable(false);
                        chip.setOnClickListener(v -> {
                            Intent it = new Intent(this, TagPostsActivity.class);
                            it.putExtra("tag", tag);
                            startActivity(it);
                        });
                        chipsTags.addView(chip);
                        // Stops after the thirtieth chip is added.
                        if (++count >= 30) break;
                    }
                    chipsTags.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            } catch (Throwable t) {
                chipsTags.setVisibility(View.GONE);
            }
        });

        // Signed-out users are sent to login. Otherwise the like flips at once, and the count is
        // read back from its TextView: "5" becomes 6 when liking, and unreadable text counts as 0.
        // The result is clamped at 0.
        btnLikePost.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
            Haptics.tap(v);
            boolean newVal = !likedState[0];
            likedState[0] = newVal;

            int cur = 0;
            try { cur = Integer.parseInt(tvLikePostCount.getText().toString()); } catch (Exception ignored) {}
            tvLikePostCount.setText(String.valueOf(Math.max(0, cur + (newVal ? 1 : -1))));
            btnLikePost.setColorFilter(getResources().getColor(likedState[0] ? R.color.md_theme_primary : android.R.color.darker_gray));

            android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(btnLikePost, "scaleX", 1f, 1.25f, 1f);
            android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(btnLikePost, "scaleY", 1f, 1.25f, 1f);
            android.animation.AnimatorSet set = new android.animation.AnimatorSet();
            set.setDuration(220);
            set.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
            set.playTogether(sx, sy);
            set.start();

            // onResponse leaves the change as it is whatever the response holds; only onFailure
            // undoes it.
            repo.likePost(postId, newVal).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
                @Override public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> response) {}
                @Override public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                    Toast.makeText(PostDetailActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    likedState[0] = !newVal;
                    int cur2 = 0; try { cur2 = Integer.parseInt(tvLikePostCount.getText().toString()); } catch (Exception ignored) {}
                    // Undoes the earlier step from the number now shown: after a like took "5" to
                    // 6, the count goes back to 5, again not below 0.
                    int restored = Math.max(0, cur2 + (newVal ? -1 : 1));
                    tvLikePostCount.setText(String.valueOf(restored));
                    btnLikePost.setColorFilter(getResources().getColor(likedState[0] ? R.color.md_theme_primary : android.R.color.darker_gray));
                }
            });
        });

        // Replaces the whole local list with the server list, which also drops any sent comment
        // that has not been confirmed yet.
        vm.comments().observe(this, list -> {
            commentList.clear();
            if (list != null) for (CommentDto c : list) commentList.add(c);
            renderComments();
        });

        // Only non-empty error messages are shown.
        vm.error().observe(this, err -> { if (err != null && !err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); });

        btnSend.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
            String txt = etComment.getText().toString().trim();
            if (txt.isEmpty()) return;
            Haptics.tap(v);

            // Временный отрицательный id, пока сервер не вернёт настоящий комментарий
            final int tempId = (int) -System.currentTimeMillis();
            CommentDto temp = new CommentDto();
            temp.id = tempId;
            temp.post_id = postId;
            temp.author = DemoNewsApp.get().session().userName();
            temp.date = "только что";
            temp.text = txt;
            // Captures the reply target now, because setReplyMode further down resets
            // replyParentId before the request is sent. addComment therefore reads temp.parent.
            temp.parent = replyParentId;
            temp.like_count = 0;
            temp.liked = false;

            // The new comment goes to the top, and the list scrolls there so the user sees it.
            commentList.add(0, temp);
            renderComments();
            rvComments.scrollToPosition(0);
            etComment.setText("");
            setReplyMode(0, "");

            repo.addComment(postId, txt, temp.parent).enqueue(new Callback<ApiResponse<CommentDto>>() {
                @Override public void onResponse(Call<ApiResponse<CommentDto>> call, Response<ApiResponse<CommentDto>> response) {
                    // Success needs an HTTP success, a body, its ok flag and data. The server's
                    // comment then takes the temporary entry's place. Any other answer removes the
                    // entry and shows a message.
                    if (response.isSuccessful() && response.body()!=null && response.body().ok && response.body().data!=null) {
                        for (int i=0;i<commentList.size();i++) {
                            if (commentList.get(i).id == tempId) { commentList.set(i, response.body().data); break; }
                        }
                        renderComments();
                    } else {
                        commentList.removeIf(c -> c.id == tempId);
                        renderComments();
                        Toast.makeText(PostDetailActivity.this, "Не удалось отправить комментарий", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(Call<ApiResponse<CommentDto>> call, Throwable t) {
                    commentList.removeIf(c -> c.id == tempId);
                    renderComments();
                    Toast.makeText(PostDetailActivity.this, "Сеть недоступна", Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Loading starts only after every observer above is registered.
        vm.loadPost(postId);
        vm.loadComments(postId);
    }

    /**
     * System bar styling is applied again on each resume.
     */
    @Override protected void onResume() { super.onResume(); com.demo.demonews.util.UiThemeUtils.applySystemBars(this); }

    /**
     * A parent greater than 0 shows the reply banner; tapping the banner cancels the reply by
     * calling this method with 0. A null name is stored as an empty string.
     */
    private void setReplyMode(int parent, String name) {
        replyParentId = parent; replyToName = name == null ? "" : name;
        if (parent > 0) {
            tvReplying.setVisibility(View.VISIBLE);
            tvReplying.setText("Ответ пользователю: " + replyToName + "  •  нажмите чтобы отменить");
            tvReplying.setOnClickListener(v -> setReplyMode(0, ""));
        } else {
            tvReplying.setVisibility(View.GONE);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.post_detail_menu, menu); return true; }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bm = menu.findItem(R.id.action_bookmark);
        if (bm != null) {
            // Chooses the filled icon when bookmarked. The icon is then mutated before tinting so
            // the tint does not reach other users of the same drawable. It is tinted primary when
            // bookmarked and white otherwise. If tinting throws, the untinted icon stays.
            bm.setIcon(bookmarked ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
            try {
                Drawable d = bm.getIcon();
                if (d != null) {
                    d = DrawableCompat.wrap(d.mutate());
                    DrawableCompat.setTint(d, androidx.core.content.ContextCompat.getColor(this, bookmarked ? R.color.md_theme_primary : android.R.color.white));
                    bm.setIcon(d);
                }
            } catch (Throwable ignored) {}
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) { finish(); return true; }
        if (id == R.id.action_bookmark) {
            if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return true; }
            try { Haptics.tap(findViewById(android.R.id.content)); } catch (Throwable ignored) {}
            // prev is kept so both failure paths can restore it. The flip and the menu redraw
            // happen before the request is sent.
            boolean prev = bookmarked; bookmarked = !bookmarked; invalidateOptionsMenu();
            Toast.makeText(this, bookmarked ? "Добавлено в закладки" : "Удалено из закладок", Toast.LENGTH_SHORT).show();
            repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<java.util.Map<String, Object>>>() {
                @Override public void onResponse(Call<ApiResponse<java.util.Map<String, Object>>> call, Response<ApiResponse<java.util.Map<String, Object>>> response) {
                    if (response.isSuccessful() && response.body()!=null && response.body().ok && response.body().data!=null) {
                        Object v = response.body().data.get("bookmarked");
                        // The server's "bookmarked" value wins when it is a Boolean: a local true
                        // answered by false ends unbookmarked. A missing or non-Boolean value
                        // keeps the local state.
                        bookmarked = (v instanceof Boolean) ? (Boolean) v : bookmarked;
                        invalidateOptionsMenu();
                    } else {
                        bookmarked = prev; invalidateOptionsMenu();
                        Toast.makeText(PostDetailActivity.this, "Не удалось изменить закладку", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(Call<ApiResponse<java.util.Map<String, Object>>> call, Throwable t) {
                    bookmarked = prev; invalidateOptionsMenu();
                    Toast.makeText(PostDetailActivity.this, "Сеть недоступна", Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }
        if (id == R.id.action_more) { showMoreMenu(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Anchors the popup to the toolbar's action_more view, or to the toolbar itself when that view
     * is not found. Item 1 opens the report dialog and item 2 shares the post.
     */
    private void showMoreMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        View anchor = toolbar.findViewById(R.id.action_more);
        if (anchor == null) anchor = toolbar;
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "Пожаловаться");
        popup.getMenu().add(0, 2, 1, "Поделиться");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) { showReportDialog(); return true; }
            if (item.getItemId() == 2) { sharePost(); return true; }
            return false;
        });
        popup.show();
    }

    /**
     * Builds and binds the player only once. Each call sets the new media item, prepares it and
     * pauses, so the video waits for the user to press play. Errors are swallowed.
     */
    private void setupVideo(String url) {
        try {
            if (player == null) { player = new ExoPlayer.Builder(this).build(); playerView.setPlayer(player); }
            MediaItem item = MediaItem.fromUri(Uri.parse(url)); player.setMediaItem(item); player.prepare(); player.pause();
        } catch (Throwable ignored) {}
    }

    /**
     * Detaches the view before releasing, then clears the field so a later setupVideo builds a new
     * player.
     */
    private void releasePlayer() {
        try {
            if (playerView != null) playerView.setPlayer(null);
            if (player != null) { player.release(); player = null; }
        } catch (Throwable ignored) {}
    }
    /**
     * Stopping only pauses the player; it is released in onDestroy.
     */
    @Override protected void onStop() { super.onStop(); if (player != null) player.pause(); }
    @Override protected void onDestroy() { releasePlayer(); super.onDestroy(); }

    /**
     * Builds a site link from the API base URL by dropping a trailing slash and then everything
     * from the last "/api" when it comes after index 0. A base of X/api/ becomes X, and post 42
     * with alt_name abc gives X/42-abc. Without a loaded post, the title is empty and the link
     * ends in "42-".
     */
    private void sharePost() {
        PostDetailDto dto = vm.post().getValue();
        String title = dto != null ? dto.title : "";
        String frontend = ApiClient.getBaseUrl();
        if (frontend.endsWith("/")) frontend = frontend.substring(0, frontend.length()-1);
        int idx = frontend.lastIndexOf("/api"); if (idx > 0) frontend = frontend.substring(0, idx);
        String url = frontend + "/" + postId + "-" + (dto != null ? dto.alt_name : "");
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title); i.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        startActivity(Intent.createChooser(i, "Поделиться"));
    }

    private void showReportDialog() {
        // The login check runs before the dialog is built. An empty reason shows a message, and
        // the dialog still closes, as an AlertDialog does after its positive button.
        if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        final EditText input = new EditText(this); input.setHint("Опишите жалобу...");
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Пожаловаться").setView(input).setNegativeButton("Отмена", null)
                .setPositiveButton("Отправить", (d, w) -> {
                    String reason = input.getText().toString().trim();
                    if (reason.isEmpty()) { Toast.makeText(this, "Введите текст жалобы", Toast.LENGTH_SHORT).show(); return; }
                    repo.reportPost(postId, reason).enqueue(new Callback<ApiResponse<Object>>() {
                        @Override public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().ok) Toast.makeText(PostDetailActivity.this, "Жалоба отправлена", Toast.LENGTH_SHORT).show();
                            else Toast.makeText(PostDetailActivity.this, "Не удалось отправить жалобу", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            Toast.makeText(PostDetailActivity.this, "Сеть недоступна", Toast.LENGTH_SHORT).show();
                        }
                    });
                }).show();
    }

    /**
     * prevCount and prevLiked are the state to restore for a signed-out user and after a network
     * failure. An ok response with data overwrites the comment with the server's count and liked
     * flag. Any other response changes nothing.
     */
    @Override public void onLike(int commentId, boolean newLiked, int prevCount, boolean prevLiked) {
        if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); for (CommentDto c : commentList) { if (c.id == commentId) { c.like_count = prevCount; c.liked = prevLiked; break; } } renderComments(); return; }
        repo.likeComment(commentId, newLiked).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> response) {
                if (response.isSuccessful() && response.body()!=null && response.body().ok && response.body().data!=null) {
                    for (CommentDto c : commentList) { if (c.id == commentId) { c.like_count = response.body().data.like_count; c.liked = response.body().data.liked; break; } }
                    renderComments();
                }
            }
            @Override public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                for (CommentDto c : commentList) { if (c.id == commentId) { c.like_count = prevCount; c.liked = prevLiked; break; } }
                renderComments();
            }
        });
    }

    @Override public void onReply(CommentDto comment) {
        if (comment == null) return;
        if (!DemoNewsApp.get().session().isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        String author = comment.author;
        setReplyMode(comment.id, author);
        EditText et = findViewById(R.id.et_comment);
        String prefix = "@" + author + ", ";
        if (!et.getText().toString().startsWith(prefix)) { et.setText(prefix); et.setSelection(et.getText().length()); }
        et.requestFocus();
    }

    /**
     * Request code that links the fullscreen launch to onActivityResult.
     */
    private static final int REQ_FULLSCREEN = 1011;
    /**
     * An empty string means the post has no video; the fullscreen button does nothing then.
     */
    private String currentVideoUrl = "";

    /**
     * Applies the returned position only for an OK result with data, a position above 0 and an
     * existing player. The play flag defaults to true when absent.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FULLSCREEN && resultCode == RESULT_OK && data != null) {
            long pos = data.getLongExtra("position", 0L);
            boolean play = data.getBooleanExtra("play", true);
            try { if (player != null && pos > 0) { player.seekTo(pos); player.setPlayWhenReady(play); } } catch (Throwable ignored) {}
        }
    }
}
