/*
 * Sets up the session and settings managers when the process starts, then exposes them and several
 * LiveData streams through a static singleton, and schedules background work. The instance and
 * both managers are assigned in onCreate, so get(), session() and settings() return null until it
 * has run. The auth and sort streams start from stored session and settings data, and
 * notifyAuthChanged and setNewsSort refresh them later. Config, push and WorkManager setup each
 * sit in their own try block, so one failure does not stop the rest of startup.
 */
package com.demo.demonews;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;

import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.SessionManager;
import com.demo.demonews.data.SettingsManager;
import com.demo.demonews.data.model.AuthState;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.push.PushRegistrar;

import java.util.concurrent.TimeUnit;

public class DemoNewsApp extends Application {
    /**
     * Assigned only in onCreate and null before it runs.
     */
    private static DemoNewsApp instance;
    public static DemoNewsApp get(){return instance;}

    private SessionManager sessionManager;
    public SessionManager session(){return sessionManager;}

    private SettingsManager settingsManager;
    public SettingsManager settings(){return settingsManager;}

    private final MutableLiveData<AuthState> auth = new MutableLiveData<>();
    public MutableLiveData<AuthState> auth(){return auth;}


    private final MutableLiveData<String> sort = new MutableLiveData<>();
    public MutableLiveData<String> sort(){return sort;}

    // Tick для обновления бейджей в UI
    private final MutableLiveData<Long> badgesTick = new MutableLiveData<>();
    public MutableLiveData<Long> badgesTick(){ return badgesTick; }
    /**
     * Each call posts the current time as a new value, so observers fire even though the payload
     * carries no badge data; postValue lets any thread call this.
     */
    public void notifyBadgesChanged(){ badgesTick.postValue(System.currentTimeMillis()); }


    /**
     * Volatile so a flag set on one thread is visible on others; nothing here persists either
     * flag, so both reset when the process restarts.
     */
    private volatile boolean updateManualTriggered = false;

    /** Mark that update dialog was triggered manually */
    public void markUpdateManualTriggered(){ updateManualTriggered = true; }
    public boolean isUpdateManualTriggered(){ return updateManualTriggered; }

    private volatile boolean updateDialogShown = false;

    /** Mark that the auto update dialog was already shown during this app session */
    public void markUpdateDialogShown(){ updateDialogShown = true; }
    public boolean isUpdateDialogShown(){ return updateDialogShown; }



    @Override public void onCreate() {
        super.onCreate();
        instance = this;

        sessionManager = new SessionManager(this);
        settingsManager = new SettingsManager(this);

        // Init AppConfigManager first, then apply the configured API base URL
        AppConfigManager.get(this);
        // Runs after the AppConfigManager.get call above; the literal is the fallback passed to
        // apiBaseUrl, and any exception is swallowed, leaving the base URL unset from config.
        try { ApiClient.setBaseUrl(AppConfigManager.get(this).apiBaseUrl("https://app.newsportal.example/api/")); } catch (Throwable ignore) {}
        // Enqueue one-time config sync
        try {
            // This one-off sync passes force=true and is enqueued on every app start, apart from
            // the six-hour periodic sync scheduled below.
            androidx.work.OneTimeWorkRequest req =
                    new androidx.work.OneTimeWorkRequest.Builder(com.demo.demonews.work.ConfigSyncWorker.class)
                            .setInputData(new androidx.work.Data.Builder().putBoolean("force", true).build())
                            .build();
            androidx.work.WorkManager.getInstance(this).enqueue(req);
        } catch (Throwable ignore) {}

        applyThemeFromSettings();

        sort.postValue(settingsManager.newsSort());
        auth.postValue(sessionManager.isLoggedIn()
                ? new AuthState(true, sessionManager.userId(), sessionManager.userName())
                : new AuthState(false, 0, ""));

        // Push registration; failures are ignored
        try { PushRegistrar.syncNow(this); } catch (Throwable ignore) {}

        // Periodic background update checks (every 15 minutes)
        try {
            androidx.work.PeriodicWorkRequest upd =
                    new androidx.work.PeriodicWorkRequest.Builder(com.demo.demonews.work.UpdatesWorker.class, 15, TimeUnit.MINUTES)
                            .build();
            // Enqueuing by unique name with the UPDATE policy keeps a single job and updates its
            // spec on each start instead of queuing duplicates; 15 minutes is WorkManager's
            // minimum periodic interval.
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "demo_news_updates",
                    androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                    upd
            );
        } catch (Throwable ignore) {}

        // Periodic config sync (every 6 hours)
        try {
            androidx.work.PeriodicWorkRequest cfgPeriod =
                    new androidx.work.PeriodicWorkRequest.Builder(com.demo.demonews.work.ConfigSyncWorker.class, 6, TimeUnit.HOURS)
                            .build();
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "demo_news_config",
                    androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                    cfgPeriod
            );
        } catch (Throwable ignore) {}

    }


    /**
     * The value is stored before it is posted, so an observer that reads settings on change sees
     * the new value.
     */
    public void setNewsSort(String v){
        settingsManager.setNewsSort(v);
        sort.postValue(v);
    }

    /**
     * Any value other than "dark" or "light", including null, falls through to system-following
     * behaviour.
     */
    public void applyThemeFromSettings(){
        String t = settingsManager.themeMode();
        if("dark".equals(t)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else if("light".equals(t)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else {
            // Follow system depending on Android version
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                // Below Android 10, use auto-battery mode as a close match to system
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        }
    }

    /**
     * Builds AuthState the same way as onCreate, where logged out means id 0 and an empty name,
     * then re-syncs push registration for the new user.
     */
    public void notifyAuthChanged(){
        auth.postValue(sessionManager.isLoggedIn()
                ? new AuthState(true, sessionManager.userId(), sessionManager.userName())
                : new AuthState(false, 0, ""));
        try { PushRegistrar.syncNow(DemoNewsApp.this); } catch (Throwable ignore) {}
    }
}
