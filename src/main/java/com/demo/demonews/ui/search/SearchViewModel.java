/*
 * Holds the search screen's state and fetches results. search trims the query and cancels any
 * running call. A blank query then clears the results; any other query starts a request whose
 * callback posts loading, results and error values for the activity to observe. Only the latest
 * call is kept in current.
 */
package com.demo.demonews.ui.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.repo.NewsRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchViewModel extends ViewModel {
    private final NewsRepository repo = new NewsRepository();

    /**
     * The initial values give observers an empty list, a hidden progress bar and an empty error,
     * which the activity ignores.
     */
    private final MutableLiveData<PostDto[]> results = new MutableLiveData<PostDto[]>(new PostDto[0]);
    private final MutableLiveData<Boolean> loading = new MutableLiveData<Boolean>(false);
    private final MutableLiveData<String> error = new MutableLiveData<String>("");

    public LiveData<PostDto[]> results() { return results; }
    public LiveData<Boolean> loading() { return loading; }
    public LiveData<String> error() { return error; }

    /** The running search. A newer query cancels it, so its late answer can't replace newer results. */
    private Call<ApiResponse<PostDto[]>> current;

    public void search(String q) {
        String query = q == null ? "" : q.trim();
        if (current != null) current.cancel();
        if (query.isEmpty()) {
            // A blank query clears results locally without a request, and ends the loading of a
            // cancelled one.
            results.postValue(new PostDto[0]);
            loading.postValue(false);
            return;
        }
        // postValue defers the update to the main thread; if several posts arrive before it runs,
        // observers see only the last one.
        loading.postValue(true);
        current = repo.search(query, 1, 50);
        current.enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                loading.postValue(false);
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    PostDto[] data = response.body().data;
                    // A successful reply with null data is shown as no results instead of leaving
                    // the old list.
                    results.postValue(data == null ? new PostDto[0] : data);
                } else {
                    // On a rejected reply the previous results stay on screen; only the error
                    // message changes.
                    error.postValue("Не удалось выполнить поиск");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                // A cancelled search was replaced; the newer one ends the loading.
                if (call.isCanceled()) return;
                loading.postValue(false);
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }
}
