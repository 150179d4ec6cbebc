/*
 * Collects login, email, full name, password and a consent checkbox in a Material dialog, checks
 * them locally, then registers through AuthRepository. A successful reply is stored in the session
 * and announced through notifyAuthChanged before the dialog closes. Any other outcome leaves the
 * dialog open with a message in the error view. The progress indicator shows while a request is in
 * flight.
 */
package com.demo.demonews.ui.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDialogFragment extends DialogFragment {

    /**
     * Created once per fragment instance and used only from the positive button's handler.
     */
    private final AuthRepository repo = new AuthRepository();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register, null, false);

        TextInputEditText etName = view.findViewById(R.id.et_name);
        TextInputEditText etEmail = view.findViewById(R.id.et_email);
        TextInputEditText etFullname = view.findViewById(R.id.et_fullname);
        TextInputEditText etPassword = view.findViewById(R.id.et_password);
        MaterialCheckBox cbPrivacy = view.findViewById(R.id.cb_privacy);
        TextView error = view.findViewById(R.id.tv_error);
        CircularProgressIndicator progress = view.findViewById(R.id.progress);

        // The positive button gets a null listener because AlertDialog closes itself after a
        // button listener runs; the real handler is set on the button in the show listener, so
        // failed validation keeps the dialog open.
        Dialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Регистрация")
                .setView(view)
                .setNegativeButton("Отмена", (d, w) -> dismiss())
                .setPositiveButton("Создать", null)
                .create();

        dialog.setOnShowListener(d -> {
            // The button exists only once the dialog is shown, which is why it is looked up here;
            // android.R.id.button1 is the positive button.
            Button btn = dialog.findViewById(android.R.id.button1);
            if (btn != null) {
                btn.setOnClickListener(v -> {
                    // Null text becomes an empty string and fields are trimmed, but the password
                    // is taken as typed, so its spaces count toward its length.
                    String login = etName.getText() == null ? "" : etName.getText().toString().trim();
                    String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
                    String fullname = etFullname.getText() == null ? "" : etFullname.getText().toString().trim();
                    String password = etPassword.getText() == null ? "" : etPassword.getText().toString();

                    // If the layout has no checkbox, the consent check is skipped.
                    if (cbPrivacy != null && !cbPrivacy.isChecked()) {
                        error.setText("Нужно согласие на обработку персональных данных");
                        error.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Lengths are measured after trimming: "  ab " gives a 2-character login and
                    // is rejected, as is any password under 6 characters. Email and full name are
                    // not checked.
                    if (login.length() < 3 || password.length() < 6) {
                        error.setText("Логин от 3 символов, пароль от 6");
                        error.setVisibility(View.VISIBLE);
                        return;
                    }

                    error.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);

                    repo.register(login, email, password, fullname).enqueue(new Callback<ApiResponse<AuthDto>>() {
                        @Override
                        public void onResponse(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Response<ApiResponse<AuthDto>> response) {
                            progress.setVisibility(View.GONE);
                            // Success needs an HTTP 2xx status, a body, its ok flag and non-null
                            // data; anything else gets the generic message.
                            if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                                AuthDto a = response.body().data;
                                // The session is saved before notifying, so auth observers read
                                // the new state.
                                DemoNewsApp.get().session().saveAuth(a.token, a.user_id, a.user_name, a.user_avatar);
                                DemoNewsApp.get().notifyAuthChanged();
                                // A dialog destroyed meanwhile (rotation) has no manager to
                                // dismiss it.
                                if (isAdded()) dismiss();
                            } else {
                                error.setText("Не удалось зарегистрироваться");
                                error.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Throwable t) {
                            progress.setVisibility(View.GONE);
                            // Network and conversion failures land here, with the throwable's
                            // message appended to the error text.
                            error.setText("Сеть недоступна: " + t.getMessage());
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                });
            }
        });

        return dialog;
    }
}
