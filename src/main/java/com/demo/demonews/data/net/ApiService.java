/*
 * Declares the backend endpoints as Retrofit calls: the instance from ApiClient builds each
 * request by appending the relative path to its base URL, and Gson maps the replies onto the dto
 * classes. Nothing is sent until a returned Call is executed or enqueued, and each Call runs at
 * most once, so a retry needs clone(). Optional Integer and String query parameters that are null
 * are left out of the URL, so posts(null, null, null, null, null) sends a bare GET posts. Gson
 * serializes Map bodies into JSON objects, and each caller chooses the keys.
 */
package com.demo.demonews.data.net;

import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.net.dto.CategoryDto;
import com.demo.demonews.data.net.dto.CommentDto;
import com.demo.demonews.data.net.dto.CountersDto;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.data.net.dto.LikeStateDto;
import com.demo.demonews.data.net.dto.MessageDto;
import com.demo.demonews.data.net.dto.NotificationDto;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.net.dto.UnreadDto;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.data.net.dto.XFieldDto;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit описание backend API. Базовый URL подставляется в ApiClient.
 * Почти все ответы обёрнуты в {@link ApiResponse}.
 */
public interface ApiService {

    // ---------- Auth ----------

    @POST("auth/login")
    Call<ApiResponse<AuthDto>> login(@Body Map<String, Object> body);

    /**
     * Same request and reply shape as login: a free-form map goes out as JSON and an AuthDto
     * carrying the token comes back, so callers can handle both results alike.
     */
    @POST("auth/register")
    Call<ApiResponse<AuthDto>> register(@Body Map<String, Object> body);

    /**
     * Sends no body; ApiClient's interceptor attaches the session token, if there is one. data is
     * typed Object, so Gson turns any payload into generic maps, lists, strings or numbers.
     */
    @POST("auth/logout")
    Call<ApiResponse<Object>> logout();

    // ---------- Me ----------

    @GET("me")
    Call<ApiResponse<UserDto>> me();

    /** Обновляет профиль текущего пользователя. */
    @POST("me/update")
    Call<ApiResponse<UserDto>> updateMe(@Body Map<String, Object> body);

    /**
     * Returns both unread counts at once, whereas unread() below returns only the message count.
     */
    @GET("me/counters")
    Call<ApiResponse<CountersDto>> counters();

    /**
     * Use counters() instead when the notification count is also needed.
     */
    @GET("me/unread")
    Call<ApiResponse<UnreadDto>> unread();

    // ---------- Posts ----------

    @GET("posts")
    Call<ApiResponse<PostDto[]>> posts(@Query("category_id") Integer categoryId,
                                       @Query("page") Integer page,
                                       @Query("limit") Integer limit,
                                       @Query("sort") String sort,
                                       @Query("tag") String tag);

    /**
     * The id is a primitive int and always appears in the path; the reply is a PostDetailDto,
     * which also carries every PostDto field.
     */
    @GET("posts/{id}")
    Call<ApiResponse<PostDetailDto>> post(@Path("id") int id);

    // ---------- Comments ----------

    @GET("posts/{id}/comments")
    Call<ApiResponse<CommentDto[]>> comments(@Path("id") int postId,
                                             @Query("page") Integer page,
                                             @Query("limit") Integer limit);

    /**
     * POST on the same path as comments(); the reply holds only the one new comment, so an already
     * loaded page does not change unless the caller inserts it.
     */
    @POST("posts/{id}/comments")
    Call<ApiResponse<CommentDto>> addComment(@Path("id") int postId,
                                             @Body Map<String, Object> body);

    // ---------- Likes ----------

    @POST("posts/{id}/like")
    Call<ApiResponse<LikeStateDto>> likePost(@Path("id") int postId,
                                             @Body Map<String, Object> body);

    /**
     * Mirrors likePost() for comments: the body map is passed through as JSON, and the reply
     * carries the liked flag and like_count that the server reports.
     */
    @POST("comments/{id}/like")
    Call<ApiResponse<LikeStateDto>> likeComment(@Path("id") int commentId,
                                                @Body Map<String, Object> body);

    // ---------- Bookmarks ----------

    @GET("bookmarks")
    Call<ApiResponse<PostDto[]>> bookmarks(@Query("page") Integer page,
                                           @Query("limit") Integer limit);

    /** Переключает закладку на посте. */
    @POST("posts/{id}/bookmark")
    Call<ApiResponse<Map<String, Object>>> toggleBookmark(@Path("id") int postId);

    // ---------- Search ----------

    @GET("search")
    Call<ApiResponse<PostDto[]>> search(@Query("q") String q,
                                        @Query("page") Integer page,
                                        @Query("limit") Integer limit);

    // ---------- Categories ----------

    @GET("categories")
    Call<ApiResponse<CategoryDto[]>> categories();

    // ---------- Dialogs / Messages ----------

    @GET("dialogs")
    Call<ApiResponse<DialogDto[]>> dialogs();

    /** data — массив MessageDto; пагинация через before_id. */
    @GET("dialogs/{id}")
    Call<ApiResponse<MessageDto[]>> messages(@Path("id") int userId,
                                             @Query("before_id") Integer beforeId,
                                             @Query("limit") Integer limit);

    /** Отправка сообщения в диалог. */
    @POST("dialogs/{id}")
    Call<ApiResponse<MessageDto>> sendMessage(@Path("id") int userId,
                                              @Body Map<String, Object> body);

    /** Поиск пользователей. */
    @GET("users/search")
    Call<ApiResponse<UserDto[]>> searchUsers(@Query("q") String q);

    /** Удаляет диалог. */
    @POST("dialogs/delete/{id}")
    Call<ApiResponse<Object>> deleteDialog(@Path("id") int conversationId);

    /** Удаляет сообщение. */
    @POST("messages/delete/{id}")
    Call<ApiResponse<Object>> deleteMessage(@Path("id") int messageId,
                                            @Body Map<String, Object> body);

    // ---------- Notifications ----------

    @GET("notifications")
    Call<ApiResponse<NotificationDto[]>> notifications();

    /**
     * Retrofit percent-encodes both path values, so a type string that contains a slash stays one
     * segment instead of adding another.
     */
    @POST("notifications/hide/{type}/{id}")
    Call<ApiResponse<Object>> hideNotification(@Path("type") String type, @Path("id") int id);

    // ---------- Create post / multipart ----------

    /** JSON-вариант создания поста. */
    @POST("posts")
    Call<ApiResponse<Map<String, Object>>> createPost(@Body Map<String, Object> body);

    /** Multipart-вариант создания поста, с файлами. */
    @Multipart
    @POST("posts")
    Call<ApiResponse<Map<String, Object>>> createPostMultipart(
            @Part("title") RequestBody title,
            @Part("short_story") RequestBody shortStory,
            @Part("full_story") RequestBody fullStory,
            @Part("tags") RequestBody tags,
            @Part("category") RequestBody category,
            @Part("xfields") RequestBody xfields,
            @Part MultipartBody.Part image,
            @Part MultipartBody.Part video
    );

    // ---------- Categories xfields ----------

    /** Список дополнительных полей для категории. */
    @GET("categories/{id}/xfields")
    Call<ApiResponse<XFieldDto[]>> xfields(@Path("id") int categoryId);

    // ---------- Reports ----------

    @POST("posts/{id}/report")
    Call<ApiResponse<Object>> reportPost(@Path("id") int postId, @Body Map<String, Object> body);

    // ---------- Avatar ----------

    @Multipart
    @POST("me/avatar")
    Call<ApiResponse<Map<String, Object>>> uploadAvatar(@Part MultipartBody.Part avatar);

    /**
     * Removal is a POST to its own path with no body, not an HTTP DELETE; data is typed Object,
     * like the other calls whose payload is not modeled.
     */
    @POST("me/avatar/delete")
    Call<ApiResponse<Object>> deleteAvatar();

    // ---------- Push ----------

    @POST("push/token")
    Call<ApiResponse<Object>> pushToken(@Body Map<String, Object> body);

    // ---------- App update ----------

    @GET("app/update")
    Call<ApiResponse<Map<String, Object>>> appUpdate();

    /** App config — ответ без обёртки ApiResponse. */
    @GET("app/config")
    Call<JsonObject> appConfig();
}
