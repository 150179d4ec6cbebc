/*
 * Shows a login dialog with login and password fields and sends them through AuthRepository.login.
 * The positive and neutral buttons get null listeners in the builder, and their real click
 * listeners are set once the dialog is shown. A listener set through the builder closes the dialog
 * on every tap, while these keep it open so errors and progress can show. On success the token and
 * user data go into the session, the app is notified, and the dialog closes. The register button
 * swaps this dialog for RegisterDialogFragment.
 */
package com.demo.demonews.ui.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialogFragment extends DialogFragment {
    private final AuthRepository repo = new AuthRepository();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated with a null parent because the alert dialog supplies the container.
        View v = inflater.inflate(R.layout.dialog_login, null, false);

        TextInputEditText et_login = v.findViewById(R.id.et_login);
        TextInputEditText et_password = v.findViewById(R.id.et_password);
        TextView tv_error = v.findViewById(R.id.tv_error);
        CircularProgressIndicator progress = v.findViewById(R.id.progress);

        Dialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Войти")
                .setView(v)
                .setNegativeButton("Отмена", (d, w) -> dismiss())
                .setNeutralButton("Регистрация", null)
                .setPositiveButton("Войти", null)
                .create();

        // The dialog's buttons exist only once it is shown, so their listeners are attached here.
        // button1 is the positive (login) button and button3 the neutral (register) one.
        dialog.setOnShowListener(d -> {
            Button btnInLogin = dialog.findViewById(android.R.id.button1);
            Button btnInRegister = dialog.findViewById(android.R.id.button3);

            if (btnInRegister != null) {
                btnInRegister.setOnClickListener(view -> {
                    dismiss();
                    // The register dialog goes on the same fragment manager that holds this one.
                    new RegisterDialogFragment().show(getParentFragmentManager(), "register");
                });
            }

            if (btnInLogin != null) {
                btnInLogin.setOnClickListener(view -> {
                    String login = et_login.getText() == null ? "" : et_login.getText().toString().trim();
                    // The login is trimmed but the password is not, so spaces in a password are
                    // kept.
                    String password = et_password.getText() == null ? "" : et_password.getText().toString();

                    // Either field empty stops here with a message, and no request is sent.
                    if (login.isEmpty() || password.isEmpty()) {
                        tv_error.setText("Введите логин и пароль");
                        tv_error.setVisibility(View.VISIBLE);
                        return;
                    }

                    tv_error.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);

                    repo.login(login, password).enqueue(new Callback<ApiResponse<AuthDto>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<AuthDto>> call, Response<ApiResponse<AuthDto>> response) {
                            progress.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                                AuthDto auth = response.body().data;
                                // The session is saved before the notification, so it already
                                // holds the new login when the notification goes out.
                                DemoNewsApp.get().session().saveAuth(auth.token, auth.user_id, auth.user_name, auth.user_avatar);

                                DemoNewsApp.get().notifyAuthChanged();
                                // A dialog destroyed meanwhile (rotation) has no manager to
                                // dismiss it.
                                if (isAdded()) dismiss();
                            } else {
                                // Every unsuccessful reply, server errors included, is shown as
                                // wrong credentials.
                                tv_error.setText("Неверный логин или пароль");
                                tv_error.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<AuthDto>> call, Throwable t) {
                            progress.setVisibility(View.GONE);
                            tv_error.setText("Сеть недоступна: " + t.getMessage());
                            tv_error.setVisibility(View.VISIBLE);
                        }
                    });
                });
            }
        });

        return dialog;
    }
}
