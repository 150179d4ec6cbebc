/*
 * Gathers the endpoints for news, comments, likes, post creation, bookmarks, reports and push
 * tokens behind one class. Most methods forward their arguments to the ApiService method of the
 * same name and return the Call unexecuted, so threading and callbacks stay with the caller.
 * Methods that need a JSON body build a new HashMap on each call. syncPushToken is the exception:
 * it runs its request itself and discards both the response and any failure.
 */
package com.demo.demonews.data.repo;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.ApiService;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CategoryDto;
import com.demo.demonews.data.net.dto.CommentDto;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.net.dto.XFieldDto;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * High-level news repository: wraps Retrofit calls into app-friendly methods.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Keep network calls in one place.</li>
 *   <li>Convert UI inputs (page/per_page/sort) into API request fields.</li>
 *   <li>Expose typed Calls to ViewModels/Activities.</li>
 * </ul>
 */
public class NewsRepository {
    /**
     * Each new NewsRepository builds its own service proxy here. Code that creates one per use,
     * such as the push classes, repeats this step every time.
     */
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<CategoryDto[]>> categories() { return api.categories(); }

    public Call<ApiResponse<XFieldDto[]>> xfields(int categoryId) { return api.xfields(categoryId); }

    /**
     * category is an Integer, so a caller can pass null. page, perPage, sort and tag reach the API
     * unchanged, and nothing here checks their range.
     */
    public Call<ApiResponse<PostDto[]>> posts(Integer category, int page, int perPage, String sort, String tag) {
        return api.posts(category, page, perPage, sort, tag);
    }

    public Call<ApiResponse<PostDetailDto>> post(int id) { return api.post(id); }

    public Call<ApiResponse<PostDto[]>> search(String q, int page, int perPage) { return api.search(q, page, perPage); }

    public Call<ApiResponse<CommentDto[]>> comments(int postId, int page, int perPage) { return api.comments(postId, page, perPage); }

    /**
     * Adds a comment; {@code parentId} is sent as the parent comment.
     */
    public Call<ApiResponse<CommentDto>> addComment(int postId, String text, int parentId) {
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        // parentId is always put into the body, even when it is zero or negative. How the server
        // reads such a value is decided there, not here.
        body.put("parent", parentId);
        return api.addComment(postId, body);
    }

    public Call<ApiResponse<LikeStateDto>> likePost(int postId, boolean liked) {
        Map<String, Object> body = new HashMap<>();
        // The boolean is sent as a number under "value": true becomes 1 and false becomes 0.
        body.put("value", liked ? 1 : 0);
        return api.likePost(postId, body);
    }

    public Call<ApiResponse<LikeStateDto>> likeComment(int commentId, boolean liked) {
        Map<String, Object> body = new HashMap<>();
        body.put("value", liked ? 1 : 0);
        // Uses the same 1/0 encoding as likePost, but addresses a comment id instead of a post id.
        return api.likeComment(commentId, body);
    }

    // ---- User-generated content & saved items ----

    public Call<ApiResponse<Map<String,Object>>> createPost(Map<String,Object> payload) {
        return api.createPost(payload);
    }

    // Create post with real image file (multipart/form-data)
    public Call<ApiResponse<Map<String,Object>>> createPostMultipart(
            RequestBody title,
            RequestBody shortStory,
            RequestBody fullStory,
            RequestBody tags,
            RequestBody category,
            RequestBody xfields,
            MultipartBody.Part image,
            MultipartBody.Part video
    ) {
        // The caller builds all eight parts; this method only forwards them, in the fixed order
        // the service method takes.
        return api.createPostMultipart(title, shortStory, fullStory, tags, category, xfields, image, video);
    }



    public Call<ApiResponse<PostDto[]>> bookmarks(int page, int perPage) {
        return api.bookmarks(page, perPage);
    }

    public Call<ApiResponse<Map<String,Object>>> toggleBookmark(int postId) {
        // No body is sent, so the server decides the new bookmark state and reports it back in the
        // generic map.
        return api.toggleBookmark(postId);
    }

    public Call<ApiResponse<Object>> reportPost(int postId, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        return api.reportPost(postId, body);
    }

    /** Best-effort push token sync (no UI). */
    public void syncPushToken(String token) {
        // The outer catch covers anything thrown while building or enqueuing the call. The empty
        // callbacks drop the outcome, so the caller can never learn whether the server received
        // the token.
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("token", token);
            // enqueue is asynchronous, so this method returns before the request completes.
            api.pushToken(body).enqueue(new Callback<ApiResponse<Object>>() {
                @Override public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {}
                @Override public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {}
            });
        } catch (Throwable ignored) {}
    }

}
