/*
 * Wraps the messaging endpoints of ApiService, one method per request, and returns each Retrofit
 * Call unexecuted, so the caller must enqueue or execute it. The send and delete-message methods
 * put their single argument into a fresh map that becomes the request body. The other methods pass
 * their arguments straight through.
 */
package com.demo.demonews.data.repo;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.ApiService;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.data.net.dto.MessageDto;
import com.demo.demonews.data.net.dto.UnreadDto;
import com.demo.demonews.data.net.dto.UserDto;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class MessagesRepository {
    /**
     * Each new MessagesRepository builds its own service proxy from ApiClient when it is
     * constructed.
     */
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<DialogDto[]>> dialogs() { return api.dialogs(); }
    /**
     * beforeId and limit are boxed so callers can pass null instead of a value.
     */
    public Call<ApiResponse<MessageDto[]>> messages(int userId, Integer beforeId, Integer limit) { return api.messages(userId, beforeId, limit); }

    public Call<ApiResponse<MessageDto>> send(int userId, String text) {
        Map<String,Object> body = new HashMap<>();
        body.put("text", text);
        // The recipient goes in the path as userId, and only the text goes in the body, under
        // "text".
        return api.sendMessage(userId, body);
    }

    public Call<ApiResponse<UnreadDto>> unread() { return api.unread(); }

    public Call<ApiResponse<UserDto[]>> searchUsers(String query) { return api.searchUsers(query); }

    // Delete dialog
    public Call<ApiResponse<Object>> deleteDialog(int conversationId) {
        return api.deleteDialog(conversationId);
    }

    // Delete message within the given scope
    public Call<ApiResponse<Object>> deleteMessage(int messageId, String scope) {
        Map<String,Object> body = new HashMap<>();
        // The scope string is put into the map exactly as given; this class does no validation of
        // its value.
        body.put("scope", scope);
        return api.deleteMessage(messageId, body);
    }
}
