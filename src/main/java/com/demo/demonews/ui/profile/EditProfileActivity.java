/*
 * Lets a logged-in user edit their profile. It loads the current profile through me(), fills the
 * form with it, and only then enables Save. Save sends all five fields through updateMe and closes
 * the screen on success. A user who is not logged in gets a toast and the activity closes before
 * any view is set up. Errors show in tv_error, and the progress indicator is visible only while a
 * save is in flight.
 */
package com.demo.demonews.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {
    private final AuthRepository repo = new AuthRepository();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Returning early means no profile request is made and no views are touched.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextInputEditText et_email = findViewById(R.id.et_email);
        TextInputEditText et_fullname = findViewById(R.id.et_fullname);
        TextInputEditText et_land = findViewById(R.id.et_land);
        TextInputEditText et_info = findViewById(R.id.et_info);
        TextInputEditText et_password = findViewById(R.id.et_password);
        TextView tv_error = findViewById(R.id.tv_error);
        CircularProgressIndicator progress = findViewById(R.id.progress);
        View btnSave = findViewById(R.id.btn_save);

        // load current profile
        // Save waits for it: a form left empty would send empty strings over the stored profile.
        btnSave.setEnabled(false);
        repo.me().enqueue(new Callback<ApiResponse<UserDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<UserDto>> call, Response<ApiResponse<UserDto>> response) {
                // Fields are filled, and Save enabled, only on a fully successful reply.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    UserDto u = response.body().data;
                    et_email.setText(u.email);
                    et_fullname.setText(u.fullname);
                    et_land.setText(u.land);
                    et_info.setText(u.info);
                    btnSave.setEnabled(true);
                } else {
                    // Save stays disabled after this, so the form cannot be submitted until the
                    // screen is opened again.
                    tv_error.setText("Не удалось загрузить профиль");
                    tv_error.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<UserDto>> call, Throwable t) {
                tv_error.setText("Сеть недоступна: " + t.getMessage());
                tv_error.setVisibility(View.VISIBLE);
            }
        });

        // There is no client-side validation and, once the profile is loaded, the button stays
        // enabled, so every tap sends another update request.
        btnSave.setOnClickListener(v -> {
            // Text fields are trimmed, and a null Editable becomes "".
            String email = et_email.getText() == null ? "" : et_email.getText().toString().trim();
            String fullname = et_fullname.getText() == null ? "" : et_fullname.getText().toString().trim();
            String land = et_land.getText() == null ? "" : et_land.getText().toString().trim();
            String info = et_info.getText() == null ? "" : et_info.getText().toString().trim();
            // The password is sent as typed, with no trimming; an untouched field is sent as "".
            String password = et_password.getText() == null ? "" : et_password.getText().toString();

            // Clears any earlier error before the new attempt.
            tv_error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            repo.updateMe(email, fullname, land, info, password).enqueue(new Callback<ApiResponse<UserDto>>() {
                @Override
                public void onResponse(Call<ApiResponse<UserDto>> call, Response<ApiResponse<UserDto>> response) {
                    // The progress indicator is hidden first in both outcomes, so it never stays
                    // up after a reply.
                    progress.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null && response.body().ok) {
                        Toast.makeText(EditProfileActivity.this, "Сохранено", Toast.LENGTH_SHORT).show();
                        // Closing here passes no result back to the caller.
                        finish();
                    } else {
                        tv_error.setText("Не удалось сохранить");
                        tv_error.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<UserDto>> call, Throwable t) {
                    progress.setVisibility(View.GONE);
                    tv_error.setText("Сеть недоступна: " + t.getMessage());
                    tv_error.setVisibility(View.VISIBLE);
                }
            });
        });
    }
}
