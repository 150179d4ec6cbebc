package com.demo.demonews.data.repo;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.ApiService;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.net.dto.UserDto;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Auth repository: wraps login/register/logout/me endpoints.
 * Keeps UI code simple and consistent (Activities/ViewModels just call methods).
 */
public class AuthRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    // Login endpoint returns its result in AuthDto
    public Call<ApiResponse<AuthDto>> login(String login, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("login", login);
        body.put("password", password);
        return api.login(body);
    }

    // Register endpoint uses the same AuthDto response shape
    public Call<ApiResponse<AuthDto>> register(String login, String email, String password, String fullName) {
        Map<String, Object> body = new HashMap<>();
        // The login value is sent under the "name" key here, while login() sends it under "login".
        body.put("name", login);
        body.put("email", email);
        body.put("password", password);
        body.put("fullname", fullName);
        return api.register(body);
    }

    public Call<ApiResponse<Object>> logout() {
        return api.logout();
    }

    public Call<ApiResponse<UserDto>> me() {
        return api.me();
    }

    /**
     * Updates profile fields. Password is optional (null or empty string means it is not sent).
     */
    public Call<ApiResponse<UserDto>> updateMe(String email, String fullName, String land, String info, String password) {
        Map<String, Object> body = new HashMap<>();
        // These four keys are always put, null values included; only password is conditional.
        body.put("email", email);
        body.put("fullname", fullName);
        body.put("land", land);
        body.put("info", info);
        // A null or empty password leaves the key out entirely, so the body then carries no
        // password field.
        if (password != null && !password.isEmpty()) body.put("password", password);
        return api.updateMe(body);
    }

    /**
     * Uploads an avatar image as multipart/form-data in the {@code "avatar"} field.
     * Falls back to the file's own name when no original file name is given.
     */
    public Call<ApiResponse<Map<String,Object>>> uploadAvatar(File file, String originalFileName) {
        // Fails before any request body is built.
        if (file == null) throw new IllegalArgumentException("file is null");
        RequestBody body = RequestBody.create(file, MediaType.parse("image/*"));
        // A blank or whitespace-only original name falls back to file.getName(); a non-blank name
        // is sent untrimmed.
        String fileName = (originalFileName != null && !originalFileName.trim().isEmpty()) ? originalFileName : file.getName();
        MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", fileName, body);
        return api.uploadAvatar(part);
    }

    public Call<ApiResponse<Object>> deleteAvatar() {
        return api.deleteAvatar();
    }
}
