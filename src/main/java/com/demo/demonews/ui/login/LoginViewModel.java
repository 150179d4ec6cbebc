/*
 * Signs a user in from the login screen and turns the result into three LiveData values that the
 * activity observes. login checks both fields and then queues the request through AuthRepository.
 * loading is true only while a request is out. error carries the message to show, and success
 * turns true once the session has been saved. Every update uses postValue, so it may run on any
 * thread; observers get the value later on the main thread.
 */
package com.demo.demonews.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.AuthRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login for LoginActivity. A successful login stores the session the same way the login dialog
 * does, then reports success.
 */
public class LoginViewModel extends ViewModel {

    private final AuthRepository repo = new AuthRepository();

    /**
     * Both flags start at false, so an observer that attaches before any login sees the idle,
     * not-yet-signed-in state.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> success = new MutableLiveData<>(false);

    public LiveData<Boolean> loading() { return loading; }
    public LiveData<String> error() { return error; }
    public LiveData<Boolean> success() { return success; }

    public void login(String login, String password) {
        // Empty fields are refused locally, without a request.
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            error.postValue("Введите логин и пароль");
            return;
        }
        // This is set before the call is queued. Both callbacks clear it again, so it never stays
        // true after an answer or a network failure.
        loading.postValue(true);

        repo.login(login, password).enqueue(new Callback<ApiResponse<AuthDto>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Response<ApiResponse<AuthDto>> response) {
                loading.postValue(false);
                // Success needs all four checks: an HTTP 2xx, a parsed body, ok set by the server,
                // and non-null data. For example, a 2xx reply with ok false falls to the else
                // branch.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    AuthDto auth = response.body().data;
                    // Saved before success is posted, so the screens that react to the auth change
                    // already see the new session.
                    DemoNewsApp.get().session().saveAuth(auth.token, auth.user_id, auth.user_name, auth.user_avatar);
                    DemoNewsApp.get().notifyAuthChanged();
                    success.postValue(true);
                } else {
                    // Every refused login, whatever the server says, reads as wrong credentials.
                    error.postValue("Неверный логин или пароль");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Throwable t) {
                loading.postValue(false);
                // Only transport failures such as no connection or a timeout land here, and the
                // exception text is appended to the message.
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }
}
