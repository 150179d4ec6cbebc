/*
 * Fetches one post and its comments for the detail screen and publishes each result through its
 * own LiveData. loadPost and loadComments are independent requests, so they may be called and may
 * finish in either order. Failures from both go to the single error stream, and observers see only
 * its latest value. No call is cached or cancelled, so each load sends a new request and its
 * answer replaces the previous value.
 */
package com.demo.demonews.ui.post;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CommentDto;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.data.repo.NewsRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one post and its comments for PostDetailActivity.
 */
public class PostDetailViewModel extends ViewModel {

    /**
     * Comments are read as one page; the screen has no paging of its own.
     */
    private static final int COMMENTS_LIMIT = 100;

    private final NewsRepository repo = new NewsRepository();

    private final MutableLiveData<PostDetailDto> post = new MutableLiveData<>();
    private final MutableLiveData<CommentDto[]> comments = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<PostDetailDto> post() { return post; }
    public LiveData<CommentDto[]> comments() { return comments; }
    public LiveData<String> error() { return error; }

    public void loadPost(int id) {
        repo.post(id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Response<ApiResponse<PostDetailDto>> response) {
                // A post counts as loaded only with a 2xx, a body, ok true and non-null data.
                // Anything else posts the same fixed message.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    post.postValue(response.body().data);
                } else {
                    error.postValue("Не удалось загрузить новость");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Throwable t) {
                // Network failures of both loads use the same prefix followed by the exception
                // text.
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }

    public void loadComments(int postId) {
        // This always asks for page 1 with up to COMMENTS_LIMIT (100) items, so one call returns
        // at most one page.
        repo.comments(postId, 1, COMMENTS_LIMIT).enqueue(new Callback<ApiResponse<CommentDto[]>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<CommentDto[]>> call, @NonNull Response<ApiResponse<CommentDto[]>> response) {
                // Unlike loadPost, non-null data is not required here. An ok reply without
                // comments is a valid empty result rather than an error.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // null data becomes an empty list, so the counters show 0.
                    CommentDto[] data = response.body().data;
                    comments.postValue(data == null ? new CommentDto[0] : data);
                } else {
                    error.postValue("Не удалось загрузить комментарии");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<CommentDto[]>> call, @NonNull Throwable t) {
                error.postValue("Сеть недоступна: " + t.getMessage());
            }
        });
    }
}
