package com.demo.demonews.data.repo;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.ApiService;
import com.google.gson.JsonObject;

import retrofit2.Call;

/**
 * Repository that just fetches app config from the backend.
 */
public final class AppConfigRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    /**
     * Returns an unexecuted Call, so the caller chooses execute or enqueue and parses the raw JSON
     * itself.
     */
    public Call<JsonObject> config() {
        return api.appConfig();
    }
}
