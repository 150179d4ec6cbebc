/*
 * Shows the signed-in user's notifications and reloads them from the repository on every resume;
 * without a session it shows a login prompt and an empty list instead. A horizontal swipe reads
 * the row, removes it locally and, for news or message items, asks the server to hide it, then
 * refreshes the badge counts. The empty-state container is recalculated after each load and each
 * swipe. Row taps come back through the adapter's Listener and open either a post screen or a chat
 * screen.
 */
package com.demo.demonews.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.NotificationDto;
import com.demo.demonews.data.repo.NotificationsRepository;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.profile.LoginDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends Fragment implements NotificationsAdapter.Listener {
    private final NotificationsRepository repo = new NotificationsRepository();
    private NotificationsAdapter adapter;
    private TextView tvNeedLogin;
    private TextView tvEmpty;
    private View emptyContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);
        tvNeedLogin = v.findViewById(R.id.tv_need_login);
        tvEmpty      = v.findViewById(R.id.tv_empty);
        emptyContainer = v.findViewById(R.id.empty_container);

        // Кнопка входа
        View btn = v.findViewById(R.id.btn_login);
        // The button shows a login dialog, while a tap on the need-login text opens the full login
        // activity.
        btn.setOnClickListener(x -> new LoginDialogFragment().show(getParentFragmentManager(), "login"));

        RecyclerView rv = v.findViewById(R.id.rv_notifications);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new NotificationsAdapter(this);
        rv.setAdapter(adapter);

// свайп-удаление (с "скрытием" на сервере)
        ItemTouchHelper ith = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder th) { return false; }
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {
                // If the holder is no longer bound this is -1: get then returns null, removeAt
                // does nothing, and no server request is sent, though the toast still shows.
                int pos = vh.getBindingAdapterPosition();
                // The item must be read before removeAt, because after removal the same position
                // refers to the next row.
                NotificationDto item = adapter.get(pos);
                adapter.removeAt(pos);
                Toast.makeText(requireContext(), "Уведомление удалено", Toast.LENGTH_SHORT).show();

// Скрываем на сервере
                if (item != null && DemoNewsApp.get().session().isLoggedIn()) {
                    String type = item.type != null ? item.type : "";
                    // For a news item with id 42 the target is 42; for a message with
                    // conversation_id 7 it is 7; for any other type it is 0, and no hide request
                    // is made.
                    int targetId = "news".equals(type) ? item.id : ("message".equals(type) ? item.conversation_id : 0);
                    if (targetId > 0) {
                        repo.hide(type, targetId).enqueue(new Callback<ApiResponse<Object>>() {
                            // Badges are refreshed on any HTTP response, successful or not.
                            // Failures are ignored, and the row stays removed locally in both
                            // cases.
                            @Override public void onResponse(Call<ApiResponse<Object>> c, Response<ApiResponse<Object>> r) { DemoNewsApp.get().notifyBadgesChanged(); }
                            @Override public void onFailure(Call<ApiResponse<Object>> c, Throwable t) { }
                        });
                    }
                }
                // With no array, the empty check falls back to the adapter's current item count.
                updateEmpty();
                // Any Throwable from the activity's badge update is swallowed, so the swipe still
                // completes.
                try {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updateBadges();
                    }
                } catch (Throwable ignore) {}
            }
        });
        ith.attachToRecyclerView(rv);


        tvNeedLogin.setOnClickListener(v2 ->
                startActivity(new Intent(requireContext(), LoginActivity.class))
        );

        return v;
    }

    @Override public void onResume() {
        super.onResume();
        // Reloading on each resume picks up a login that happened in the dialog or activity opened
        // from this screen.
        load();
    }

    private void load() {
        boolean isLogged = DemoNewsApp.get().session().isLoggedIn();
        tvNeedLogin.setVisibility(isLogged ? View.GONE : View.VISIBLE);

        if (!isLogged) {
            // When signed out, the list is cleared and the empty container is hidden, so only the
            // need-login text is visible.
            adapter.submit(new NotificationDto[0]);
            if (emptyContainer != null) emptyContainer.setVisibility(View.GONE);
            return;
        }

        repo.notifications().enqueue(new Callback<ApiResponse<NotificationDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<NotificationDto[]>> call,
                                   Response<ApiResponse<NotificationDto[]>> resp) {
                // Success needs an HTTP 2xx status, a body and the ok flag. A null data array is
                // allowed: submit ignores it, and updateEmpty then counts the now-empty adapter.
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                    NotificationDto[] arr = resp.body().data;
                    adapter.submit(arr);
                    updateEmpty(arr);

                    // Синхронизировать бейджи после загрузки страницы уведомлений
                    try {
                        DemoNewsApp.get().notifyBadgesChanged();
                    } catch (Throwable ignore) {}
                } else {
                    // Any other reply, like a network failure below, clears the list and shows the
                    // empty state.
                    adapter.submit(new NotificationDto[0]);
                    updateEmpty(new NotificationDto[0]);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<NotificationDto[]>> call, Throwable t) {
                adapter.submit(new NotificationDto[0]);
                updateEmpty(new NotificationDto[0]);
            }
        });
    }

    private void updateEmpty() { updateEmpty(null); }

    private void updateEmpty(NotificationDto[] arr) {
        // The count is the array length when an array is passed; otherwise it is the adapter's
        // count, or 0 before the adapter exists.
        int n = (arr != null) ? arr.length : (adapter == null ? 0 : adapter.getItemCount());
        boolean empty = n <= 0;
        if (emptyContainer != null) emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    // --- Adapter callbacks ---

    @Override
    public void onOpenNews(int newsId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        // The post screen reads the news id under the key "id".
        i.putExtra("id", newsId);
        startActivity(i);
    }

    @Override
    public void onOpenChat(int userId) {
        Intent i = new Intent(requireContext(), ChatActivity.class);
        i.putExtra("user_id", userId);
        startActivity(i);
    }
}
