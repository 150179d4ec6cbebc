/*
 * Builds the notifications list from two sources in a fixed order: posts newer than the stored
 * last-seen id, then dialogs with unread messages. load runs the news request and, on any outcome,
 * passes the same list to loadMessages. loadMessages runs the dialogs request, submits the
 * combined list and stops the refresh spinner. Each source is skipped when its setting is off, and
 * messages also need a session. Tapping a news row opens the post; tapping a message row opens the
 * chat with that user.
 */
package com.demo.demonews.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.repo.MessagesRepository;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.post.PostDetailActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsActivity extends AppCompatActivity implements NotificationsAdapter.Listener {
    private final MessagesRepository msgRepo = new MessagesRepository();
    private final NewsRepository newsRepo = new NewsRepository();

    private SwipeRefreshLayout swipe;
    private NotificationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        swipe = findViewById(R.id.swipe);

        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationsAdapter(this);
        rv.setAdapter(adapter);

        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        swipe.setRefreshing(true);
        // A fresh list is built on each load and passed down the chain, so a refresh replaces the
        // old rows rather than adding to them.
        final List<NotificationItem> items = new ArrayList<>();

        // --- news badge ---
        if (DemoNewsApp.get().settings().notifNewsEnabled()) {
            newsRepo.posts(null, 1, 10, "date", "").enqueue(new Callback<ApiResponse<PostDto[]>>() {
                @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                    // The stored id is read once, so every post in this reply is compared against
                    // the same value.
                    int lastSeen = DemoNewsApp.get().settings().lastNewsId();
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        int maxId = lastSeen;
                        for (PostDto p : response.body().data) {
                            // Example: lastSeen 40 and post ids 45, 42, 38 give rows for 45 and
                            // 42, and 45 is stored as the new last-seen id.
                            if (p.id > lastSeen) {
                                items.add(new NotificationItem(NotificationItem.TYPE_NEWS, "Новая новость", p.title, p.id));
                            }
                            if (p.id > maxId) maxId = p.id;
                        }
                        // The stored id only ever grows, so a refresh right after a load shows no
                        // news rows for the same posts.
                        if (maxId > lastSeen) {
                            DemoNewsApp.get().settings().setLastNewsId(maxId);
                        }
                    }

                    // This runs whatever the reply was, so the message check still happens when
                    // the news request is rejected.
                    loadMessages(items);
                }

                @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                    loadMessages(items);
                }
            });
        } else {
            loadMessages(items);
        }
    }

    private void loadMessages(List<NotificationItem> items) {
        // --- messages badge ---
        if (DemoNewsApp.get().settings().notifMessagesEnabled() && DemoNewsApp.get().session().isLoggedIn()) {
            msgRepo.dialogs().enqueue(new Callback<ApiResponse<DialogDto[]>>() {
                @Override public void onResponse(Call<ApiResponse<DialogDto[]>> call, Response<ApiResponse<DialogDto[]>> response) {
                    // Every path through loadMessages stops the spinner and submits the list
                    // exactly once.
                    swipe.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        for (DialogDto d : response.body().data) {
                            if (d.unread_count > 0) {
                                // A dialog with an empty or null fullname falls back to name; with
                                // 3 unread messages the subtitle reads "<name> • 3".
                                String sub = (d.fullname != null && !d.fullname.isEmpty() ? d.fullname : d.name) + " • " + d.unread_count;
                                // refId holds the other user's id, which onClick passes on as
                                // "user_id".
                                items.add(new NotificationItem(NotificationItem.TYPE_MESSAGE, "Новое сообщение", sub, d.user_id));
                            }
                        }
                    }
                    adapter.submit(items);
                }

                @Override public void onFailure(Call<ApiResponse<DialogDto[]>> call, Throwable t) {
                    swipe.setRefreshing(false);
                    adapter.submit(items);
                }
            });
        } else {
            swipe.setRefreshing(false);
            adapter.submit(items);
        }
    }

    @Override
    public void onClick(NotificationItem item) {
        if (item == null) return;
        if (NotificationItem.TYPE_NEWS.equals(item.type)) {
            Intent i = new Intent(this, PostDetailActivity.class);
            i.putExtra("id", item.refId);
            startActivity(i);
        } else if (NotificationItem.TYPE_MESSAGE.equals(item.type)) {
            // The session is checked again at tap time, because the user may have logged out since
            // the list loaded.
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("user_id", item.refId);
            // The chat gets a fixed generic title rather than the sender's name.
            i.putExtra("user_name", "Диалог");
            startActivity(i);
        }
    }
}
