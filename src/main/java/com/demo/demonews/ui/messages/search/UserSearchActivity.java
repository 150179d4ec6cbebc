/*
 * Finds users to start a chat with. The screen needs a session and closes at once without one.
 * Each edit of the query field sends the trimmed text to load, which cancels the previous search
 * first. Queries shorter than two characters clear the results without a request. Results go to
 * UsersAdapter, and picking a user opens ChatActivity and closes this screen.
 */
package com.demo.demonews.ui.messages.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.data.repo.MessagesRepository;
import com.demo.demonews.ui.messages.ChatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSearchActivity extends AppCompatActivity implements UsersAdapter.Listener {

    private final MessagesRepository repo = new MessagesRepository();
    private UsersAdapter adapter;
    /** The running search. A newer query cancels it, so its late answer can't replace newer results. */
    private Call<ApiResponse<UserDto[]>> pending;

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_user_search);

        // Поиск пользователей доступен только после входа.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this,
                    "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> finish());

        EditText q  = findViewById(R.id.et_query);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UsersAdapter(this);
        rv.setAdapter(adapter);

        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Runs on every change, so each keystroke starts a new search; a null Editable counts
            // as an empty query.
            @Override public void afterTextChanged(Editable s) { load(s == null ? "" : s.toString().trim()); }
        });
    }

    private void load(String query) {
        if (pending != null) pending.cancel();
        // The cancel above runs first, so shortening the query also stops a search still in flight
        // from refilling the list. Example: "a" clears the list with no request, and "ab" sends
        // one.
        if (query.length() < 2) { adapter.submit(new UserDto[0]); return; }
        pending = repo.searchUsers(query);
        pending.enqueue(new Callback<ApiResponse<UserDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<UserDto[]>> c,
                                             Response<ApiResponse<UserDto[]>> r) {
                // HTTP error, missing body or ok == false clears the list instead of keeping
                // results from an older query.
                if (!r.isSuccessful() || r.body() == null || !r.body().ok) {
                    adapter.submit(new UserDto[0]); return;
                }
                adapter.submit(r.body().data);
            }
            @Override public void onFailure(Call<ApiResponse<UserDto[]>> c, Throwable t) {
                // A cancelled search was replaced by a newer one, which fills the list.
                if (c.isCanceled()) return;
                adapter.submit(new UserDto[0]);
            }
        });
    }

    @Override public void onPick(UserDto u) {
        if (u == null) return;
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("user_id",     u.user_id);
        i.putExtra("user_name",   (u.fullname != null && !u.fullname.isEmpty()) ? u.fullname : u.name);
        i.putExtra("user_avatar", u.foto);
        startActivity(i);
        // Finishing here means Back from the chat skips the search screen.
        finish();
    }
}
