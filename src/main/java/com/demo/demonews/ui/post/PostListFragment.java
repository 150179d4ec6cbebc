/*
 * Shows a paginated feed of posts for a category or a tag. Rendering is driven by
 * PostListViewModel: the fragment reads its arguments, passes the saved sort to the view model,
 * starts a reset load, and shows each list that the posts LiveData emits. Pull-to-refresh and
 * changes to the app-wide sort restart from page one, and scrolling near the bottom asks for the
 * next page. Like and bookmark taps reach this class after the adapter has already shown the new
 * state. They are sent to the server, and the reply's state is applied or the previous values are
 * restored; without a session the login screen opens and the change is rolled back at once.
 */
package com.demo.demonews.ui.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.adapter.PostAdapter;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostListFragment extends Fragment implements PostAdapter.Listener {
    private static final String ARG_CATEGORY = "category_id";
    private static final String ARG_TAG = "tag";
    /**
     * Used both as the page size and by the view model as the end-of-data threshold: a page with
     * fewer than 10 posts stops further loading.
     */
    private static final int PAGE_LIMIT = 10;

    private final NewsRepository repo = new NewsRepository();
    private PostListViewModel vm;

    private SwipeRefreshLayout swipe;
    private PostAdapter adapter;

    private int categoryId = 0;
    private String tag = null;
    /**
     * Set when scrolling requests a page and cleared on the next posts emission, so repeated
     * scroll events do not call loadNext again meanwhile.
     */
    private boolean loadingMore = false;

    public static PostListFragment newInstance(int categoryId) {
        PostListFragment f = new PostListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY, categoryId);
        f.setArguments(b);
        return f;
    }

    /**
     * The category argument is set to 0 here, and the tag is passed alongside it to every request.
     */
    public static PostListFragment newInstanceTag(String tag) {
        PostListFragment f = new PostListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY, 0);
        b.putString(ARG_TAG, tag);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_list, container, false);

        swipe = v.findViewById(R.id.swipe);
        RecyclerView rv = v.findViewById(R.id.rv_posts);

        LinearLayoutManager lm = new LinearLayoutManager(requireContext());
        rv.setLayoutManager(lm);
        adapter = new PostAdapter(this);
        rv.setAdapter(adapter);

        // vm is assigned in onViewCreated, which runs right after this method, so it is set before
        // any refresh gesture can fire.
        swipe.setOnRefreshListener(() -> vm.resetAndLoad(categoryId, tag, PAGE_LIMIT));

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward or zero scrolls never trigger paging.
                if (dy <= 0) return;
                int total = lm.getItemCount();
                int visible = lm.findLastVisibleItemPosition();
                // With 20 items, a last visible position of 17 (20 - 3) triggers the next page,
                // while 16 does not.
                if (!loadingMore && total > 0 && visible >= total - 3) {
                    loadingMore = true;
                    vm.loadNext(PAGE_LIMIT);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The arguments are read here, after the listeners that use categoryId and tag were set
        // up; those listeners read the fields only when they fire.
        categoryId = getArguments() != null ? getArguments().getInt(ARG_CATEGORY, 0) : 0;
        tag = getArguments() != null ? getArguments().getString(ARG_TAG, null) : null;

        // Scoped to this fragment, so the loaded pages and cursor survive a configuration change.
        vm = new ViewModelProvider(this).get(PostListViewModel.class);
        // проставляем текущую сортировку в VM
        String sort = DemoNewsApp.get().settings().newsSort();
        vm.setSort(sort);

        // --- Наблюдаем глобальную сортировку ---
        DemoNewsApp.get().sort().observe(getViewLifecycleOwner(), newSort -> {
            String s = (newSort == null) ? "date" : newSort;
            vm.setSort(s);
            vm.resetAndLoad(categoryId, tag, PAGE_LIMIT);
        });

        // --- Подписки на выдачу ---
        vm.posts().observe(getViewLifecycleOwner(), list -> {
            // Every emission ends the refresh spinner and re-enables scroll paging.
            swipe.setRefreshing(false);
            loadingMore = false;
            adapter.submit(list);
        });
        // The spinner also follows the view model's loading flag, so it shows during next-page
        // loads, not only during pull-to-refresh.
        vm.loading().observe(getViewLifecycleOwner(), ld -> swipe.setRefreshing(Boolean.TRUE.equals(ld)));
        vm.error().observe(getViewLifecycleOwner(), err -> {
            // Null or empty errors are not shown.
            if (err != null && !err.isEmpty()) {
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
            }
        });

        vm.resetAndLoad(categoryId, tag, PAGE_LIMIT);
    }

    // Клик по карточке
    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        i.putExtra("id", postId); // в ленте это post id
        startActivity(i);
    }

    // ===== Лайк (server -> optimistic UI) =====
    @Override
    public void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked) {
        // The adapter has already shown the new like, so it is restored to the previous count and
        // state before the login screen opens.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            adapter.rollbackLike(postId, prevCount, prevLiked);
            return;
        }

        // отправляем просто bool: like = newLiked
        repo.likePost(postId, newLiked).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> resp) {
                // The screen was left before the reply.
                if (!isAdded()) return;
                // The server's like count and liked flag replace the optimistic values, so the row
                // ends up matching the server even if it differs from what was requested.
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok && resp.body().data != null) {
                    adapter.updateLikeState(postId, resp.body().data.like_count, resp.body().data.liked);
                } else {
                    Toast.makeText(requireContext(), "Не удалось поставить лайк", Toast.LENGTH_SHORT).show();
                    adapter.rollbackLike(postId, prevCount, prevLiked);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                if (!isAdded()) return;
                // The network error text is appended to the message, and the optimistic like is
                // undone.
                Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                adapter.rollbackLike(postId, prevCount, prevLiked);
            }
        });
    }

    // ===== Закладка (server -> optimistic UI) =====
    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevValue) {
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            adapter.rollbackBookmark(postId, prevValue);
            return;
        }

        // Only the post id is sent; the resulting state is taken from the reply.
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> resp) {
                // The screen was left before the reply.
                if (!isAdded()) return;
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok && resp.body().data != null) {
                    Object b = resp.body().data.get("bookmarked");
                    // If the reply has no "bookmarked" key or a non-Boolean value, the requested
                    // value is kept; for example, data {} with newValue true leaves the bookmark
                    // on.
                    boolean fav = (b instanceof Boolean) ? (Boolean) b : newValue;
                    adapter.updateBookmarkState(postId, fav);
                } else {
                    Toast.makeText(requireContext(), "Не удалось изменить закладку", Toast.LENGTH_SHORT).show();
                    adapter.rollbackBookmark(postId, prevValue);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                adapter.rollbackBookmark(postId, prevValue);
            }
        });
    }
}
