/*
 * Shows the logged-in user's bookmarked posts in a list that loads ten at a time as the user
 * scrolls down. The scroll listener calls loadNext, which uses the loading and canLoadMore flags
 * to block extra requests. It appends each page to the shared items list and submits that list to
 * the adapter, and the empty view follows the list size. Like and bookmark taps from the adapter
 * go to the server, and a rejected or failed request hands the adapter the previous values it
 * passed in. A post whose bookmark the server reports as removed is dropped from the list.
 */
package com.demo.demonews.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.post.adapter.PostAdapter;
import com.demo.demonews.util.UiThemeUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookmarksActivity extends AppCompatActivity implements PostAdapter.Listener {
    private final NewsRepository repo = new NewsRepository();
    private PostAdapter adapter;
    /**
     * Holds the posts from every page loaded so far; the whole list is what the adapter gets and
     * what updateEmpty checks.
     */
    private final List<PostDto> items = new ArrayList<>();

    /**
     * The next page number to request, starting at 1; it moves forward only after a full page
     * arrives.
     */
    private int page = 1;
    /**
     * True while a page request is in flight, so scroll events during it start no second request.
     */
    private boolean loading = false;
    /**
     * Cleared once a page returns fewer than 10 posts, after which loadNext never sends another
     * request.
     */
    private boolean canLoadMore = true;
    private View emptyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> finish());

        // login required
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            // Returning here skips the list setup and the first load, so no bookmarks request is
            // sent without a session.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        RecyclerView rv = findViewById(R.id.rv);
        emptyContainer = findViewById(R.id.empty_container);

        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(this);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                // Loading starts when the last visible position reaches the third item from the
                // end. With 10 items, position 7 or later calls loadNext, and only downward
                // scrolls (dy > 0) get this far.
                if (last >= items.size() - 3) loadNext();
            }
        });

        // Loads page 1; every later page is started by the scroll listener.
        loadNext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiThemeUtils.applySystemBars(this);
    }

    private void loadNext() {
        if (loading || !canLoadMore) return;
        loading = true;
        // The page size of 10 must match the size check in onResponse, or paging would stop early
        // or never stop.
        repo.bookmarks(page, 10).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                loading = false;
                // A rejected reply leaves page and canLoadMore unchanged, so the next scroll near
                // the end asks for the same page again.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(BookmarksActivity.this, "Не удалось загрузить закладки", Toast.LENGTH_SHORT).show();
                    updateEmpty();
                    return;
                }
                PostDto[] arr = response.body().data;
                // Null data counts as zero posts, which also ends paging.
                int size = arr == null ? 0 : arr.length;
                if (arr != null) {
                    for (PostDto p : arr) items.add(p);
                }
                adapter.submit(items);
                updateEmpty();
                // Example: a page of 10 posts moves page from 1 to 2; a page of 4 clears
                // canLoadMore and leaves page as it was.
                if (size < 10) canLoadMore = false; else page++;
            }

            @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                loading = false;
                Toast.makeText(BookmarksActivity.this, "Сеть недоступна", Toast.LENGTH_SHORT).show();
                updateEmpty();
            }
        });
    }

    private void updateEmpty() {
        if (emptyContainer == null) return;
        emptyContainer.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(this, PostDetailActivity.class);
        // The post id travels under the "id" extra.
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked) {
        repo.likePost(postId, newLiked).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> response) {
                // The returned like state is not applied; a successful reply leaves the adapter as
                // it is.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) adapter.rollbackLike(postId, prevCount, prevLiked);
            }
            @Override public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                // A transport failure, like a rejected answer, restores the previous like state.
                adapter.rollbackLike(postId, prevCount, prevLiked);
            }
        });
    }

    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevValue) {
        // Toggle bookmark: server returns current state
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<java.util.Map<String, Object>>>() {
            @Override public void onResponse(Call<ApiResponse<java.util.Map<String, Object>>> call, Response<ApiResponse<java.util.Map<String, Object>>> response) {
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    adapter.rollbackBookmark(postId, prevValue);
                    return;
                }

                // Falls back to the value the adapter asked for when the reply carries no Boolean
                // under "bookmarked".
                boolean bookmarkedNow = newValue;
                if (response.body().data != null && response.body().data.get("bookmarked") instanceof Boolean) {
                    bookmarkedNow = (Boolean) response.body().data.get("bookmarked");
                }

                // If bookmarked now = false -> remove from list
                if (!bookmarkedNow) {
                    // Only the first post with a matching id is removed. When the server says the
                    // post is still bookmarked, the list is left untouched.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).id == postId) {
                            items.remove(i);
                            break;
                        }
                    }
                    adapter.submit(items);
                    updateEmpty();
                }
            }

            @Override public void onFailure(Call<ApiResponse<java.util.Map<String, Object>>> call, Throwable t) {
                adapter.rollbackBookmark(postId, prevValue);
            }
        });
    }
}
