/*
 * WorkManager job that downloads the app config through AppConfigRepository and passes the JSON to
 * AppConfigManager.save. The staleness check comes first, so a run costs no request while the
 * cache is fresh, and the force input skips that check.
 */
package com.demo.demonews.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.repo.AppConfigRepository;
import com.google.gson.JsonObject;

import retrofit2.Response;

/**
 * Fetches app/config and caches it in AppConfigManager.
 *
 * <p>Input: boolean "force" (default false). Without it the fetch only happens when the cached
 * copy is stale.</p>
 */
public class ConfigSyncWorker extends Worker {

    public ConfigSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs on WorkManager's background thread, so the call is executed synchronously. A fresh
     * cache without force, or a saved config, is success; an HTTP error, an empty body or a
     * network failure asks WorkManager to retry later.
     */
    @NonNull
    @Override
    public Result doWork() {
        AppConfigManager cfg = AppConfigManager.get(getApplicationContext());
        boolean force = getInputData().getBoolean("force", false);
        // Example: force false with a fresh cache ends here, without any network call.
        if (!force && !cfg.isCacheStale()) return Result.success();

        try {
            // execute blocks this worker thread until the response or an exception arrives.
            Response<JsonObject> response = new AppConfigRepository().config().execute();
            if (response.isSuccessful() && response.body() != null) {
                cfg.save(response.body());
                return Result.success();
            }
            return Result.retry();
        } catch (Throwable t) {
            return Result.retry();
        }
    }
}
