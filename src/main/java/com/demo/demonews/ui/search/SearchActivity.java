/*
 * Runs the search screen: text typed in the search field is debounced on a main-thread handler and
 * passed to SearchViewModel, whose loading, results and error LiveData drive the progress bar, the
 * post list with its empty label, and toasts. Like and bookmark taps from the adapter need a
 * logged-in session. They send a request through the activity's own repository, and a rejected
 * reply or network failure re-runs the search for the field's current text, so the list reloads
 * from the server.
 */
package com.demo.demonews.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.post.adapter.PostAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Search screen with debounce.
 */
public class SearchActivity extends AppCompatActivity implements PostAdapter.Listener {

    /**
     * Used only for like and bookmark requests; searches go through the view model's own
     * repository.
     */
    private final NewsRepository repo = new NewsRepository();
    private SearchViewModel viewModel;
    /**
     * Bound to the main looper so debounced searches run on the UI thread; pending is the one
     * search still waiting, replaced on each change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    /**
     * Quiet time after the last change before a search starts; typing "abc" with gaps under 350 ms
     * sends a single search for "abc".
     */
    private static final long DEBOUNCE_MS = 350;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        EditText etSearch = findViewById(R.id.et_search);
        RecyclerView rv = findViewById(R.id.rv_results);
        ProgressBar progress = findViewById(R.id.progress);
        TextView empty = findViewById(R.id.tv_empty);

        rv.setLayoutManager(new LinearLayoutManager(this));
        final PostAdapter adapter = new PostAdapter(this);
        rv.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        viewModel.loading().observe(this, b -> progress.setVisibility(Boolean.TRUE.equals(b) ? View.VISIBLE : View.GONE));

        viewModel.results().observe(this, posts -> {
            // The view model posts an array, which is copied into a new list for the adapter; a
            // null array becomes an empty list and shows the empty label.
            List<com.demo.demonews.data.net.dto.PostDto> list = new ArrayList<>();
            if (posts != null) list.addAll(Arrays.asList(posts));
            adapter.submit(list);
            empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        });

        viewModel.error().observe(this, msg -> {
            // The error LiveData starts as an empty string, so nothing is toasted until a search
            // fails.
            if (msg != null && !msg.isEmpty()) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change drops the search still waiting and schedules a new one, so only the
                // text present 350 ms after the last change is searched.
                if (pending != null) handler.removeCallbacks(pending);
                pending = () -> viewModel.search(s == null ? "" : s.toString());
                handler.postDelayed(pending, DEBOUNCE_MS);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        String q = getIntent().getStringExtra("q");
        if (q != null && !q.trim().isEmpty()) {
            // setText also fires the text watcher, which schedules a debounced search for the same
            // text; when that one starts, the view model cancels the immediate call if it is still
            // running.
            etSearch.setText(q);
            etSearch.setSelection(etSearch.getText().length());
            viewModel.search(q);
        }
    }

    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(this, PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked) {
        // Without a session no request is sent; the login screen opens instead.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // A successful reply is not read; a rejected one or a network failure triggers a reload.
        repo.likePost(postId, newLiked).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> response) {
                // The reload re-runs the search for the field's current text; if the field is
                // blank, the view model just clears the list.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok)
                    viewModel.search(((EditText) findViewById(R.id.et_search)).getText().toString());
            }
            @Override
            public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                Toast.makeText(SearchActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                // force refresh state pull from server
                EditText etSearch = findViewById(R.id.et_search);
                // The field is read when the callback runs, so the reload uses the text present
                // then, not the text present when the like was tapped.
                viewModel.search(etSearch.getText().toString());
            }
        });
    }

    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevValue) {
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The toast text follows the newValue flag from the adapter, not the server reply.
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                   Response<ApiResponse<Map<String, Object>>> response) {
                // Only an HTTP success whose body has its ok flag set counts; anything else is
                // shown as an error and the list is reloaded.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    Toast.makeText(SearchActivity.this,
                            newValue ? "Добавлено в закладки" : "Удалено из закладок",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Uses the error text from the reply body, and falls back to a fixed message
                    // when the body or its error field is null.
                    String err = response.body() != null && response.body().error != null ? response.body().error : "Ошибка сервера";
                    Toast.makeText(SearchActivity.this, err, Toast.LENGTH_SHORT).show();
                    EditText etSearch = findViewById(R.id.et_search);
                    viewModel.search(etSearch.getText().toString());
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(SearchActivity.this, "Ошибка сети: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                EditText etSearch = findViewById(R.id.et_search);
                viewModel.search(etSearch.getText().toString());
            }
        });
    }
}
