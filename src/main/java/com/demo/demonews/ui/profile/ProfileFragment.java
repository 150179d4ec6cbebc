/*
 * Builds the profile tab: theme and notification settings from the app settings store, navigation
 * buttons that need a session, and login and logout controls that switch between guest and
 * signed-in layouts. Views are looked up once in onCreateView and kept in fields. onViewCreated
 * seeds the controls from settings before attaching listeners, then observes three LiveData
 * sources with the view lifecycle. renderAuthUi sets the guest layout from the session, while the
 * user observer fills in name, counts, avatar and the optional land and info rows after loadMe.
 */
package com.demo.demonews.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.ui.post.AddPostActivity;
import com.demo.demonews.ui.simple.AboutActivity;
import com.demo.demonews.util.AvatarLoader;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class ProfileFragment extends Fragment {

    /**
     * Assigned in onCreateView and read by onViewCreated and renderAuthUi, so neither may run
     * before the view is inflated.
     */
    private ImageView avatar;
    private TextView name;
    private TextView subtitle;

    // --- Доп. поля профиля: место проживания и описание ---
    private TextView tvLand;
    private TextView tvInfo;

    private MaterialButton btnLogin;
    private MaterialButton btnLogout;
    private MaterialButton btnAbout;
    private MaterialButton btnBookmarks;
    private MaterialButton btnAddPost;
    private MaterialButton btnEditProfile;

    private RadioGroup rgTheme;
    private RadioButton rbSystem, rbLight, rbDark;

    private SwitchMaterial swNews;
    private SwitchMaterial swMessages;

    private ProfileViewModel vm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        avatar = v.findViewById(R.id.profile_avatar);
        name = v.findViewById(R.id.profile_name);
        subtitle = v.findViewById(R.id.profile_subtitle);

        tvLand = v.findViewById(R.id.profile_land);
        tvInfo = v.findViewById(R.id.profile_info);

        btnLogin = v.findViewById(R.id.btn_login);
        btnLogout = v.findViewById(R.id.btn_logout);
        btnAbout = v.findViewById(R.id.btn_about);
        btnBookmarks = v.findViewById(R.id.btn_bookmarks);
        btnAddPost = v.findViewById(R.id.btn_add_post);
        btnEditProfile = v.findViewById(R.id.btn_edit_profile);

        rgTheme = v.findViewById(R.id.rg_theme);
        rbSystem = v.findViewById(R.id.rb_system);
        rbLight = v.findViewById(R.id.rb_light);
        rbDark = v.findViewById(R.id.rb_dark);

        swNews = v.findViewById(R.id.sw_news);
        swMessages = v.findViewById(R.id.sw_messages);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vm = new ViewModelProvider(this).get(ProfileViewModel.class);

        // --- Тема ---
        String mode = DemoNewsApp.get().settings().themeMode();
        // Any stored value other than "dark" or "light", including null, checks the system option.
        // The radio is checked before its listener is attached, so this first selection neither
        // saves a mode nor recreates the activity.
        if ("dark".equals(mode)) rbDark.setChecked(true);
        else if ("light".equals(mode)) rbLight.setChecked(true);
        else rbSystem.setChecked(true);

        rgTheme.setOnCheckedChangeListener((group, checkedId) -> {
            // Defaults to "system", so any checked id other than the dark and light buttons,
            // rb_system included, stores that mode.
            String tm = "system";
            if (checkedId == R.id.rb_dark) tm = "dark";
            else if (checkedId == R.id.rb_light) tm = "light";

            // The mode is saved first, then applied, then the host activity is recreated;
            // getActivity is null-checked because the fragment may be detached when the listener
            // fires.
            DemoNewsApp.get().settings().setThemeMode(tm);
            DemoNewsApp.get().applyThemeFromSettings();

            // Перезапускаем Activity, чтобы применить тему
            if (getActivity() != null) getActivity().recreate();
        });

        // --- Уведомления ---
        swNews.setChecked(DemoNewsApp.get().settings().notifNewsEnabled());
        // Switches are seeded before their listeners are attached, so seeding writes nothing back
        // to settings.
        swMessages.setChecked(DemoNewsApp.get().settings().notifMessagesEnabled());

        swNews.setOnCheckedChangeListener((b, checked) -> DemoNewsApp.get().settings().setNotifNewsEnabled(checked));
        swMessages.setOnCheckedChangeListener((b, checked) -> DemoNewsApp.get().settings().setNotifMessagesEnabled(checked));

        // --- Навигация ---
        avatar.setOnClickListener(v -> {
            // The bookmarks, add-post and edit buttons use the same guard, where a guest gets the
            // login dialog instead of the screen; only the About button has none.
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), AvatarActivity.class));
        });

        btnAbout.setOnClickListener(v -> startActivity(new Intent(requireContext(), AboutActivity.class)));
        btnBookmarks.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), BookmarksActivity.class));
        });
        btnAddPost.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), AddPostActivity.class));
        });

        btnEditProfile.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), EditProfileActivity.class));
        });

        // --- Логин/логаут/профиль ---
        btnLogin.setOnClickListener(v -> showLoginDialog());
        // Clears the session and redraws the guest layout directly: placeholder avatar, guest name
        // and hidden extra rows.
        btnLogout.setOnClickListener(v -> {
            DemoNewsApp.get().session().clear();
            Toast.makeText(requireContext(), "Вы вышли", Toast.LENGTH_SHORT).show();
            renderAuthUi();
        });

        // --- Наблюдение за UserDto (включая поля land/info) ---
        vm.user().observe(getViewLifecycleOwner(), u -> {
            if (u == null) return;

            name.setText(u.name);
            String stats = "Постов: " + u.news_num + " • Комментариев: " + u.comm_num;
            subtitle.setText(stats);

            // Сбрасываем цветовой фильтр аватара
            try {
                avatar.clearColorFilter();
            } catch (Throwable ignore) {
            }

            // Подтягиваем картинку
            AvatarLoader.load(avatar, u.foto);

            // --- Заполнение полей land и info ---
            String land = (u.land == null) ? "" : u.land.trim();
            if (!land.isEmpty()) {
                tvLand.setText("Место проживания: " + land);
                tvLand.setVisibility(View.VISIBLE);
            } else {
                tvLand.setVisibility(View.GONE);
            }

            // Info is shown trimmed and without a prefix, under the same hide rule.
            String info = (u.info == null) ? "" : u.info.trim();
            if (!info.isEmpty()) {
                tvInfo.setText(info);
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                tvInfo.setVisibility(View.GONE);
            }
        });

        vm.error().observe(getViewLifecycleOwner(), err -> {
            if (err == null || err.isEmpty()) return;
            Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
        });

        // --- Подписка на состояние авторизации ---
        DemoNewsApp.get().auth().observe(getViewLifecycleOwner(), st -> {
            renderAuthUi();
            if (st != null && st.loggedIn) {
                vm.loadMe();
            }
        });

        // Covers a session that already exists when the view is created.
        renderAuthUi();
        if (DemoNewsApp.get().session().isLoggedIn()) {
            vm.loadMe();
        }
    }

    /**
     * Driven only by the session: when logged in, logout is shown and login hidden. The signed-in
     * branch leaves name, subtitle and avatar to the user observer, while a guest gets fixed text,
     * the placeholder avatar and hidden land and info rows.
     */
    private void renderAuthUi() {
        boolean logged = DemoNewsApp.get().session().isLoggedIn();
        btnLogout.setVisibility(logged ? View.VISIBLE : View.GONE);
        btnLogin.setText(logged ? "Вы" : "Войти");
        btnLogin.setVisibility(logged ? View.GONE : View.VISIBLE);

        if (!logged) {
            name.setText(getString(R.string.guest));
            subtitle.setText("Войдите, чтобы писать комментарии и сообщения");
            avatar.setImageResource(R.drawable.avatar_placeholder);

            // Для гостя скрываем доп. поля
            tvLand.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
        }
    }

    private void showLoginDialog() {
        // A new dialog is created on each call and shown through the parent fragment manager under
        // the tag "login".
        LoginDialogFragment dlg = new LoginDialogFragment();
        dlg.show(getParentFragmentManager(), "login");
    }
}
