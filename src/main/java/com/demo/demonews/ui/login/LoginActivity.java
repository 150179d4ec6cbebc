/*
 * Shows a login form whose toolbar up arrow closes the screen, and hands the entered login and
 * password to LoginViewModel. The screen reacts only through three LiveData streams from that
 * model. Loading drives the progress bar and the button, error shows a toast, and success shows a
 * confirmation toast and closes the activity.
 */
package com.demo.demonews.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.demo.demonews.R;

public class LoginActivity extends AppCompatActivity {

    private LoginViewModel vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        EditText etLogin = findViewById(R.id.et_login);
        EditText etPassword = findViewById(R.id.et_password);
        Button btnLogin = findViewById(R.id.btn_login);
        ProgressBar progress = findViewById(R.id.progress);

        vm = new ViewModelProvider(this).get(LoginViewModel.class);
        // While loading is true the spinner shows and the button is disabled, which blocks
        // repeated submits. Null or false counts as not loading.
        vm.loading().observe(this, loading -> {
            progress.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
            btnLogin.setEnabled(!Boolean.TRUE.equals(loading));
        });
        vm.error().observe(this, err -> {
            if (err != null && !err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        });
        vm.success().observe(this, ok -> {
            if (Boolean.TRUE.equals(ok)) {
                Toast.makeText(this, R.string.logged_in, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Only the login is trimmed. The password is sent exactly as typed, spaces included.
        btnLogin.setOnClickListener(v -> vm.login(
                etLogin.getText().toString().trim(),
                etPassword.getText().toString()));
    }
}
