/*
 * Shows the current user's avatar and lets the user upload a new picture or delete it. The picture
 * first comes from the session and is replaced once ProfileViewModel.loadMe answers. A pick goes
 * through the system content picker. upload then copies the content to a cache file, sends it
 * through AuthRepository and removes the file when either callback runs. After a successful upload
 * or delete, saveSessionAvatar rewrites the session, and setBusy disables both buttons while a
 * request is out.
 */
package com.demo.demonews.ui.profile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.SessionManager;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.repo.AuthRepository;
import com.demo.demonews.util.AvatarLoader;
import com.demo.demonews.util.UiThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the signed-in user's avatar and lets them pick a new picture or delete it. Each change is
 * also written to the session, which re-announces the auth state, so the profile screens reload.
 */
public class AvatarActivity extends AppCompatActivity {
    private final AuthRepository repo = new AuthRepository();

    private ImageView ivAvatar;
    private View progress, btnPick, btnDelete;
    /**
     * This is registered in onCreate because the activity result API requires registration before
     * the activity is started.
     */
    private ActivityResultLauncher<String> pickLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        ivAvatar = findViewById(R.id.iv_avatar);
        progress = findViewById(R.id.progress);
        btnPick = findViewById(R.id.btn_pick);
        btnDelete = findViewById(R.id.btn_delete);

        // The session's copy shows at once; the server's answer to me replaces it.
        AvatarLoader.load(ivAvatar, DemoNewsApp.get().session().userAvatar());
        // The ViewModel is scoped to this activity, so it survives a rotation, yet loadMe still
        // runs again on every onCreate.
        ProfileViewModel vm = new ViewModelProvider(this).get(ProfileViewModel.class);
        vm.user().observe(this, u -> { if (u != null) AvatarLoader.load(ivAvatar, u.foto); });
        vm.error().observe(this, err -> { if (err != null && !err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); });
        vm.loadMe();

        // A cancelled pick returns null and changes nothing.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) upload(uri);
        });
        btnPick.setOnClickListener(v -> pickLauncher.launch("image/*"));
        btnDelete.setOnClickListener(v -> delete());
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiThemeUtils.applySystemBars(this);
    }

    private void upload(Uri uri) {
        String name = queryName(getContentResolver(), uri);
        // Example: a provider that reports no display name gives the upload the name avatar.jpg.
        if (name == null || name.isEmpty()) name = "avatar.jpg";
        final File file;
        try {
            // Any read failure, including a provider that gives no stream, ends here before the
            // busy state is shown or a request is sent.
            file = copyToCache(uri, name);
        } catch (Throwable t) {
            Toast.makeText(this, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show();
            return;
        }

        setBusy(true);
        repo.uploadAvatar(file, name).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                setBusy(false);
                // The cache copy is removed in both callbacks, once the upload has an answer or
                // has failed.
                file.delete();
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    Object foto = response.body().data.get("foto");
                    // A reply without a string foto gives an empty url, which is stored in the
                    // session and shown as it is.
                    String url = foto instanceof String ? (String) foto : "";
                    saveSessionAvatar(url);
                    AvatarLoader.load(ivAvatar, url);
                    Toast.makeText(AvatarActivity.this, "Аватар обновлён", Toast.LENGTH_SHORT).show();
                } else {
                    // The server's own error text is shown when the body has one; otherwise a
                    // fixed message is shown.
                    String err = response.body() != null && response.body().error != null ? response.body().error : "Не удалось загрузить аватар";
                    Toast.makeText(AvatarActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                setBusy(false);
                file.delete();
                Toast.makeText(AvatarActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void delete() {
        setBusy(true);
        repo.deleteAvatar().enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                setBusy(false);
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // null stores no avatar in the session, and the view shows whatever
                    // AvatarLoader draws for a missing picture.
                    saveSessionAvatar(null);
                    AvatarLoader.load(ivAvatar, null);
                    Toast.makeText(AvatarActivity.this, "Аватар удалён", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AvatarActivity.this, "Не удалось удалить аватар", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                setBusy(false);
                Toast.makeText(AvatarActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps token, id and name; saveAuth then notifies the app, and the observers of the auth
     * state reload the profile.
     */
    private void saveSessionAvatar(String url) {
        SessionManager s = DemoNewsApp.get().session();
        s.saveAuth(s.token(), s.userId(), s.userName(), url);
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnPick.setEnabled(!busy);
        btnDelete.setEnabled(!busy);
    }

    /**
     * The picked content is copied to a cache file because the upload is built from a File.
     */
    private File copyToCache(Uri uri, String name) throws Exception {
        // The timestamp keeps names apart across picks. getName keeps only the last path segment,
        // so for example a/b.jpg becomes b.jpg inside the cache directory.
        File out = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + "_" + new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {
            // openInputStream may return null. Throwing here sends upload into its catch, while
            // try-with-resources still closes the output stream.
            if (in == null) throw new IllegalStateException("Cannot open stream");
            // The content is copied in 8 KB chunks, and read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
        }
        return out;
    }

    /**
     * The picked file's display name, or null when the provider gives none.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor c = null;
        try {
            // Any provider error is swallowed and yields null, which upload replaces with the
            // default name. The cursor is closed in every case.
            c = resolver.query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }
}
