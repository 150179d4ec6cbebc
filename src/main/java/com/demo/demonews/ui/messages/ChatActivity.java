/*
 * Shows a one-to-one chat with the user named by the intent extras. It loads recent messages,
 * sends new ones and deletes a message on long press. onCreate refuses to open without a logged-in
 * session or a positive user id, then builds the toolbar, the list and the send button, and calls
 * load last. Each request goes through MessagesRepository, and each successful send, delete or
 * load updates the shared ChatAdapter and asks DemoNewsApp to refresh badges, ignoring any error
 * from that call.
 */
package com.demo.demonews.ui.messages;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.repo.MessagesRepository;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {

    /**
     * Intent keys the caller fills: the peer's id (required and positive), the display name and
     * the avatar URL.
     */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_AVATAR = "user_avatar";

    private final MessagesRepository repo = new MessagesRepository();

    private int userId;
    private ChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A missing id extra reads as 0, which the check below treats like any non-positive id and
        // closes the screen.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        String name = getIntent().getStringExtra(EXTRA_USER_NAME);
        String otherAvatar = getIntent().getStringExtra(EXTRA_USER_AVATAR);
        String myAvatar = DemoNewsApp.get().session().userAvatar();
        if (userId <= 0) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Without a name extra, the title falls back to the generic chat label.
        getSupportActionBar().setTitle(name == null ? "Чат" : name);

        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // field.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);
        // передаём аватарки
        adapter = new ChatAdapter(DemoNewsApp.get().session().userId(), myAvatar, otherAvatar);
        rv.setAdapter(adapter);

        // The adapter's position argument is dropped, because the dialog needs only the message
        // and the list for scrolling.
        adapter.setListener((m, pos) -> onMessageLongTap(m, rv));

        TextInputEditText et = findViewById(R.id.et);
        MaterialButton btnSend = findViewById(R.id.btn_send);

        btnSend.setOnClickListener(v -> {
            String txt = et.getText() == null ? "" : et.getText().toString().trim();
            if (txt.isEmpty()) return;
            // The field is cleared as soon as the request is queued, before the server answers.
            et.setText("");

            repo.send(userId, txt).enqueue(new Callback<ApiResponse<com.demo.demonews.data.net.dto.MessageDto>>() {
                @Override
                public void onResponse(Call<ApiResponse<com.demo.demonews.data.net.dto.MessageDto>> call,
                                       Response<ApiResponse<com.demo.demonews.data.net.dto.MessageDto>> response) {
                    // A missing message object also counts as failure, because the reply's data is
                    // what gets appended to the list.
                    if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().data == null) {
                        Toast.makeText(ChatActivity.this, "Не удалось отправить", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The server's copy of the message is appended, and the list scrolls to it as
                    // the newest item.
                    adapter.add(response.body().data);
                    rv.scrollToPosition(adapter.getItemCount() - 1);
                    try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
                }
                @Override
                public void onFailure(Call<ApiResponse<com.demo.demonews.data.net.dto.MessageDto>> call, Throwable t) {
                    Toast.makeText(ChatActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });

        load();
    }

    private void onMessageLongTap(final com.demo.demonews.data.net.dto.MessageDto m, final RecyclerView rv) {
        try {
            int myId = DemoNewsApp.get().session().userId();
            // Uses the same ownership rule as ChatAdapter: the outgoing flag, or a sender id equal
            // to a logged-in user id.
            boolean mine = m.is_out || (myId > 0 && m.sender_id == myId);

            // Scope choice: a peer's message, or an own message that has been read, can only be
            // deleted with scope me. An own unread message offers scope all. For example, an own
            // message with is_read false opens the delete-for-everyone dialog.
            if (!mine) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Сообщение")
                        .setMessage("Удалить это сообщение у себя?")
                        .setPositiveButton("Удалить у себя", (d, w) -> deleteMessage(m, "me", rv))
                        .setNegativeButton("Отмена", null)
                        .show();
            } else {
                if (!m.is_read) {
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setTitle("Сообщение")
                            .setMessage("Сообщение ещё не прочитано. Удалить у всех?")
                            .setPositiveButton("Удалить у всех", (d, w) -> deleteMessage(m, "all", rv))
                            .setNegativeButton("Отмена", null)
                            .show();
                } else {
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setTitle("Сообщение")
                            .setMessage("Сообщение уже прочитано. Можно удалить только у себя.")
                            .setPositiveButton("Удалить у себя", (d, w) -> deleteMessage(m, "me", rv))
                            .setNegativeButton("Отмена", null)
                            .show();
                }
            }
        } catch (Throwable ignored) { }
    }

    private void deleteMessage(final com.demo.demonews.data.net.dto.MessageDto m, String scope, final RecyclerView rv) {
        // A message without a positive id cannot be addressed on the server, so no request is
        // made.
        if (m.id <= 0) {
            Toast.makeText(this, "Не удалось удалить: нет ID", Toast.LENGTH_SHORT).show();
            return;
        }
        repo.deleteMessage(m.id, scope).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(ChatActivity.this, "Не удалось удалить сообщение", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local copy is removed only after the server confirms. The view then scrolls
                // to the new last item if the list is not empty; for example, deleting one of
                // three messages scrolls to position 1.
                adapter.removeById(m.id);
                int pos = Math.max(0, adapter.getItemCount() - 1);
                if (adapter.getItemCount() > 0) rv.scrollToPosition(pos);
                try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
                Toast.makeText(ChatActivity.this, "Сообщение удалено", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(ChatActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void load() {
        // Replaces the whole list with the server's response for this peer, passing null and 50 as
        // the remaining arguments.
        repo.messages(userId, null, 50).enqueue(new Callback<ApiResponse<com.demo.demonews.data.net.dto.MessageDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<com.demo.demonews.data.net.dto.MessageDto[]>> call,
                                   Response<ApiResponse<com.demo.demonews.data.net.dto.MessageDto[]>> response) {
                // A rejected response or a network failure leaves the current list unchanged and
                // shows no message.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) return;
                adapter.submit(response.body().data);
                try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
            }
            @Override
            public void onFailure(Call<ApiResponse<com.demo.demonews.data.net.dto.MessageDto[]>> call, Throwable t) { }
        });
    }
}
