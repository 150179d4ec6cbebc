/*
 * Forwards the counters, notification-list and hide-notification endpoints to ApiService and
 * returns each Retrofit Call unexecuted for the caller to run. hide passes the notification type
 * and id through unchanged.
 */
package com.demo.demonews.data.repo;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.ApiService;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CountersDto;
import com.demo.demonews.data.net.dto.NotificationDto;

import retrofit2.Call;

public class NotificationsRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<CountersDto>> counters() { return api.counters(); }
    public Call<ApiResponse<NotificationDto[]>> notifications() { return api.notifications(); }
    public Call<ApiResponse<Object>> hide(String type, int id) { return api.hideNotification(type, id); }
}
