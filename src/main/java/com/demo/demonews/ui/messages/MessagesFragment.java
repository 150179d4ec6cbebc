/*
 * Shows the logged-in user's conversations, or a login prompt when nobody is logged in.
 * onCreateView wires the views and the adapter. onViewCreated then calls render and load, and
 * calls them again on every auth change: render picks prompt or list from the session, and load
 * fetches dialogs into the adapter and sets the empty state. As the adapter's Listener, the
 * fragment opens ChatActivity for a tapped dialog. For a long-pressed dialog it asks for
 * confirmation, removes the row at once, then asks the server to delete it and reloads if that
 * fails.
 */
package com.demo.demonews.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.data.repo.MessagesRepository;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.profile.LoginDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesFragment extends Fragment implements DialogsAdapter.Listener {

    private final MessagesRepository repo = new MessagesRepository();
    private DialogsAdapter adapter;
    private SwipeRefreshLayout swipe;
    /**
     * emptyAuth is the login prompt and is used directly; emptyDialogs is the no-dialogs message,
     * and every use checks it for null first.
     */
    private View emptyAuth, emptyDialogs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent, @Nullable Bundle s) {

        View root = inf.inflate(R.layout.fragment_messages, parent, false);

        // ===== MAIN =====
        swipe = root.findViewById(R.id.swipe);

        RecyclerView rv = root.findViewById(R.id.rv);

        // ===== EMPTY STATES =====
        emptyAuth = root.findViewById(R.id.empty_auth);
        emptyDialogs = root.findViewById(R.id.empty_dialogs);

        View btnLogin = root.findViewById(R.id.btn_login);
        // After a successful login, the auth observer in onViewCreated redraws the screen and
        // reloads the list.
        btnLogin.setOnClickListener(v ->
                new LoginDialogFragment()
                        .show(getParentFragmentManager(), "login")
        );

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new DialogsAdapter(this);

        rv.setAdapter(adapter);

        // Pull-to-refresh reuses load, which also turns the spinner off on every path.
        swipe.setOnRefreshListener(this::load);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        super.onViewCreated(v, b);

        // === Авто-рефреш при изменении auth state ===
        // Перерисовываем состояние экрана и перезагружаем диалоги.
        DemoNewsApp.get().auth().observe(getViewLifecycleOwner(), s -> {
            // Bound to the view's lifecycle owner rather than the fragment's, because render and
            // load touch views that exist only while the view does.
            render();
            load();
        });

        render();
        load();
    }

    private void render() {

        boolean logged = DemoNewsApp.get()
                .session()
                .isLoggedIn();

        // Logged out shows only the prompt; logged in shows only the list.
        emptyAuth.setVisibility(logged ? View.GONE : View.VISIBLE);

        swipe.setVisibility(logged ? View.VISIBLE : View.GONE);

        // render always hides the no-dialogs message; load shows it again once it knows the
        // result.
        if (emptyDialogs != null)
            emptyDialogs.setVisibility(View.GONE);
    }

    private void load() {

        if (!DemoNewsApp.get().session().isLoggedIn()) {
            // Не залогинен — загружать нечего.
            swipe.setRefreshing(false);
            return;
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they update views
        // directly.
        swipe.setRefreshing(true);

        repo.dialogs().enqueue(new Callback<ApiResponse<DialogDto[]>>() {

            @Override
            public void onResponse(Call<ApiResponse<DialogDto[]>> c,
                                   Response<ApiResponse<DialogDto[]>> r) {

                // The screen was left while the request ran.
                if (!isAdded()) return;
                swipe.setRefreshing(false);

                // Success needs an HTTP 2xx, a body and the ok flag; anything else takes the else
                // branch.
                if (r.isSuccessful()
                        && r.body() != null
                        && r.body().ok) {

                    DialogDto[] data = r.body().data;

                    adapter.submit(data);

                    // submit treats a null array as an empty list, so null and a length of 0 both
                    // show the message. Example: three dialogs give GONE.
                    if (emptyDialogs != null)
                        emptyDialogs.setVisibility(
                                (data == null || data.length == 0)
                                        ? View.VISIBLE
                                        : View.GONE
                        );

                    // Освежаем счётчики непрочитанных.
                    try {
                        // The catch keeps a failed badge refresh from affecting a list that has
                        // already loaded.
                        DemoNewsApp.get().notifyBadgesChanged();
                    } catch (Throwable ignored) {}

                } else {

                    // Covers HTTP errors, a missing body and ok == false.
                    Toast.makeText(
                            requireContext(),
                            "Не удалось загрузить диалоги",
                            Toast.LENGTH_SHORT
                    ).show();

                    if (emptyDialogs != null)
                        emptyDialogs.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DialogDto[]>> c, Throwable t) {

                if (!isAdded()) return;
                swipe.setRefreshing(false);

                Toast.makeText(
                        requireContext(),
                        "Сеть недоступна: " + t.getMessage(),
                        Toast.LENGTH_SHORT
                ).show();

                if (emptyDialogs != null)
                    emptyDialogs.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onOpenDialog(DialogDto d) {

        if (d == null) return;

        Intent intent = new Intent(
                requireContext(),
                ChatActivity.class
        );

        // These three extra keys are the ones UserSearchActivity.onPick sends to ChatActivity,
        // with the same name rule.
        intent.putExtra(
                "user_id",
                d.user_id
        );

        intent.putExtra(
                "user_name",
                d.fullname != null && !d.fullname.isEmpty()
                        ? d.fullname
                        : d.name
        );

        intent.putExtra(
                "user_avatar",
                d.foto
        );

        startActivity(intent);
    }

    @Override
    public void onDeleteDialog(DialogDto d) {
        if (d == null) return;
        // Deleting needs a session; a logged-out long press shows the login dialog instead.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            new LoginDialogFragment()
                    .show(getParentFragmentManager(), "login");
            return;
        }
        String displayName = (d.fullname != null && !d.fullname.isEmpty()) ? d.fullname : d.name;
        // Falls back to a generic word when both names are null or empty.
        if (displayName == null || displayName.isEmpty()) displayName = "диалог";
        new AlertDialog.Builder(requireContext())
                .setTitle("Удалить диалог")
                .setMessage("Удалить диалог с \"" + displayName + "\"?")
                .setNegativeButton("Отмена", (dlg, which) -> {})
                .setPositiveButton("Удалить", (dlg, which) -> {
                    // The row and the empty state change before the server replies. If deletion
                    // fails, load() refetches the list, so the row comes back if it still exists
                    // on the server.
                    int conversationId = d.conversation_id;
                    adapter.removeConversation(conversationId);
                    if (emptyDialogs != null) {
                        emptyDialogs.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                    repo.deleteDialog(conversationId).enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> r) {
                            // The screen was left before the server replied.
                            if (!isAdded()) return;
                            if (!r.isSuccessful() || r.body() == null || !r.body().ok) {
                                Toast.makeText(requireContext(), "Не удалось удалить диалог", Toast.LENGTH_SHORT).show();
                                load();
                            } else {
                                Toast.makeText(requireContext(), "Диалог удалён", Toast.LENGTH_SHORT).show();
                                try {
                                    // Badges are refreshed only when the host is MainActivity; any
                                    // other host skips the refresh.
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).updateBadges();
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            load();
                        }
                    });
                })
                .show();
    }
}
