/*
 * Holds the state of the post feed: the posts gathered so far, a loading flag and the latest
 * error, all exposed as LiveData, plus the page cursor, filters and sort. resetAndLoad stores the
 * filters, returns to page 1, empties the list and fetches; loadNext fetches the current page and
 * appends it. Each request captures a generation number, so replies to requests started before the
 * latest reset are discarded. The loading flag blocks a second request while one is marked in
 * flight.
 */
package com.demo.demonews.ui.post;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.repo.NewsRepository;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostListViewModel extends ViewModel {

    private final NewsRepository repo = new NewsRepository();

    // --- состояния ---
    private final MutableLiveData<List<PostDto>> posts = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();

    // --- пагинация ---
    private int currentPage = 1;
    /**
     * Set to false once a page comes back shorter than the limit; only resetAndLoad sets it back
     * to true.
     */
    private boolean canLoadMore = true;

    // --- фильтры ---
    private Integer currentCategory = null;
    private String  currentTag      = null;
    private String  currentSort     = "date";

    // --- защита от гонок ---
    private int generation = 0;

    public LiveData<List<PostDto>> posts() { return posts; }
    public LiveData<Boolean> loading() { return loading; }
    public LiveData<String> error() { return error; }

    public void setSort(String sort) {
        // A null or blank sort becomes "date".
        this.currentSort = (sort == null || sort.trim().isEmpty()) ? "date" : sort;
    }

    public void resetAndLoad(Integer categoryOrNull, String tagOrNull, int limit) {
        this.currentCategory = categoryOrNull;
        // The tag is trimmed, and null, "" and whitespace-only tags all mean no tag filter.
        this.currentTag = (tagOrNull == null || tagOrNull.trim().isEmpty()) ? null : tagOrNull.trim();
        this.currentPage = 1;
        this.canLoadMore = true;
        // Bumping the generation makes responses to requests started before the reset get dropped,
        // so such a request no longer holds the in-flight lock against this load.
        this.generation++;
        // setValue rather than postValue, because loadNext reads loading.getValue() immediately
        // and would still see true if the change were posted.
        loading.setValue(false);
        posts.postValue(new ArrayList<>());
        loadNext(limit);
    }

    public void loadNext(int limit) {
        // A call returns without effect while loading is true or after the last page has been
        // reached.
        if (Boolean.TRUE.equals(loading.getValue())) return; // анти-дубль
        if (!canLoadMore) return;

        loading.postValue(true);
        // Captured so the callbacks can tell whether a reset happened while the request was
        // running.
        final int myGen = generation;

        repo.posts(currentCategory, currentPage, limit, currentSort, currentTag)
                .enqueue(new Callback<ApiResponse<PostDto[]>>() {
                    @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> resp) {
                        // The flag is cleared before the generation check, so stale replies clear
                        // it too.
                        loading.postValue(false);
                        if (myGen != generation) return;

                        if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                            PostDto[] arr = resp.body().data;
                            int got = arr == null ? 0 : arr.length;

                            // дозаписываем в существующий список
                            List<PostDto> cur = posts.getValue();
                            // A copy is built rather than changing the current list, so observers
                            // receive a new list instance each time.
                            List<PostDto> next = (cur == null) ? new ArrayList<>() : new ArrayList<>(cur);
                            if (arr != null) { for (PostDto p : arr) next.add(p); }
                            posts.postValue(next);

                            // With a limit of 10, a full page of 10 moves the cursor to the next
                            // page, while 7 results mark the end. On an error the page and
                            // canLoadMore stay unchanged, so the next call retries the same page.
                            if (got < limit) {
                                canLoadMore = false;
                            } else {
                                currentPage++;
                            }
                        } else {
                            error.postValue("Не удалось загрузить новости");
                        }
                    }

                    @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                        loading.postValue(false);
                        if (myGen != generation) return;
                        error.postValue("Сеть недоступна: " + t.getMessage());
                    }
                });
    }
}
