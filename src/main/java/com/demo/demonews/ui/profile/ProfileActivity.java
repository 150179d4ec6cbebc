/*
 * Shows the signed-in user's name, post and comment counts and avatar, and closes at once with a
 * toast for a guest. ProfileViewModel's user and error LiveData feed the views once loadMe is
 * called at the end of onCreate. Tapping the avatar opens AvatarActivity, and the menu's edit item
 * opens EditProfileActivity.
 */
package com.demo.demonews.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.util.AvatarLoader;

public class ProfileActivity extends AppCompatActivity {

    private ProfileViewModel vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This is non-null only because setSupportActionBar ran on the line above; the up arrow is
        // then handled both by the toolbar listener and by the home branch in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The guest check runs before any view is bound or the ViewModel is created, so returning
        // here leaves vm null and makes no request.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ImageView avatar = findViewById(R.id.avatar);
        TextView name = findViewById(R.id.tv_name);
        TextView stats = findViewById(R.id.tv_stats);

        avatar.setOnClickListener(v -> startActivity(new Intent(this, AvatarActivity.class)));

        vm = new ViewModelProvider(this).get(ProfileViewModel.class);
        vm.user().observe(this, u -> {
            // A null user is skipped, so the layout's initial text stays until a real value
            // arrives.
            if (u == null) return;
            name.setText(u.name);
            stats.setText("Постов: " + u.news_num + " • Комментариев: " + u.comm_num);
            AvatarLoader.load(avatar, u.foto);
        });
        vm.error().observe(this, err -> {
            if (err != null && !err.isEmpty()) {
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            }
        });

        vm.loadMe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_edit_profile) {
            startActivity(new Intent(this, EditProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
