/*
 * Loads the category list from NewsRepository on each loadCategories call and publishes the
 * outcome through two LiveData streams: categories for the data and error for a Russian-language
 * message. Both are set with postValue, which delivers the value on the main thread.
 */
package com.demo.demonews.ui.main;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CategoryDto;
import com.demo.demonews.data.repo.NewsRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainViewModel extends ViewModel {

    private final NewsRepository repo = new NewsRepository();

    private final MutableLiveData<CategoryDto[]> categories = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<CategoryDto[]> categories() { return categories; }
    public LiveData<String> error() { return error; }

    public void loadCategories() {
        repo.categories().enqueue(new Callback<ApiResponse<CategoryDto[]>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<CategoryDto[]>> call,
                                   @NonNull Response<ApiResponse<CategoryDto[]>> response) {
                // A non-2xx status, a missing body or ok set to false all count as failure. A
                // successful response may still post a null data array, which MainFragment
                // ignores.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    error.postValue("Не удалось загрузить категории");
                    return;
                }
                categories.postValue(response.body().data);
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<CategoryDto[]>> call, @NonNull Throwable t) {
                // Transport failures include the exception text in the message.
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }
}
