/*
 * Fetches the signed-in user through AuthRepository and exposes the result as two LiveData
 * streams, one for the user and one for an error message. loadMe enqueues the call, and its
 * callback posts to one stream or the other, so observers of user() and error() never deal with
 * Retrofit types.
 */
package com.demo.demonews.ui.profile;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.data.repo.AuthRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's profile (me) for the profile tab, the profile screen and the avatar screen.
 */
public class ProfileViewModel extends ViewModel {

    /**
     * One repository per view model, created along with it; every loadMe call goes through it.
     */
    private final AuthRepository repo = new AuthRepository();

    private final MutableLiveData<UserDto> user = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<UserDto> user() { return user; }
    public LiveData<String> error() { return error; }

    /**
     * A failed load keeps the last user shown and only reports the error.
     */
    public void loadMe() {
        // enqueue returns at once, so callers see the outcome only through the LiveData. If loadMe
        // is called twice, the later answer overwrites the value the earlier one posted.
        repo.me().enqueue(new Callback<ApiResponse<UserDto>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<UserDto>> call, @NonNull Response<ApiResponse<UserDto>> response) {
                // Success needs all four checks to pass: an HTTP 2xx, a parsed body, ok set, and
                // non-null data. An HTTP 200 with ok false still takes the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    // postValue hands the value to the main thread, whatever thread the callback
                    // runs on.
                    user.postValue(response.body().data);
                } else {
                    error.postValue("Не удалось загрузить профиль");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<UserDto>> call, @NonNull Throwable t) {
                // Transport failures such as no connection, a timeout or an unparsable body land
                // here, with the exception's message appended.
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }
}
