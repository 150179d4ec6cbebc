/*
 * Base class for app-level Robolectric tests. It starts one BackendServer per test class and
 * resets process-wide singletons left by earlier tests in the same JVM. At the PRE_ON_CREATE stage
 * it seeds the remote config preferences with the server's URL. LazyApplication ON delays creating
 * the application until getApplication in startApp, so the callback is registered in time. The
 * static helpers let tests pump the main looper until network, Glide and layout results are in.
 */
package com.demo.demonews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.ApplicationStage;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.stub.BackendServer;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone does, against the stubs/ server: the cached remote config (the app's
 * own setting) names the server's api_base_url before DemoNewsApp.onCreate runs.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    // As on a phone, Retrofit then delivers callbacks on the main thread.
    static { System.setProperty("java.vm.name", "Dalvik"); }

    /**
     * Shared by all tests of a class and stopped in stopServer.
     */
    protected static BackendServer server;
    /**
     * Set in startApp; obtaining it creates the application and runs DemoNewsApp.onCreate.
     */
    protected DemoNewsApp app;

    @Before
    public void startApp() {
        if (server == null) server = BackendServer.start(0);
        // Singletons of the previous test's process.
        ReflectionHelpers.setStaticField(AppConfigManager.class, "instance", null);
        // WorkManager, the startup initializer and Glide keep static instances as well; without
        // clearing them, the new application would find ones bound to the old one.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        Glide.tearDown();
        // Runs after the application object exists but before its onCreate, so the app starts with
        // this config already cached. commit writes synchronously, so the value is on disk before
        // onCreate reads it.
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback((application, stage) -> {
            if (stage != ApplicationStage.PRE_ON_CREATE) return;
            JsonObject cfg = new JsonObject();
            cfg.addProperty("api_base_url", server.baseUrl());
            application.getSharedPreferences("demo_news_remote_config", Context.MODE_PRIVATE)
                    .edit().putString("json", cfg.toString()).commit();
        });
        // With LazyApplication ON, this call creates the application and fires the callback above.
        app = (DemoNewsApp) RuntimeEnvironment.getApplication();
    }

    /** Each test class gets the seeded state afresh. */
    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper until cond holds; the app's network and WorkManager work is async. */
    public static void waitFor(BooleanSupplier cond) {
        // A 15 s budget; on timeout the test fails through assertTrue instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs queued main-thread tasks such as Retrofit callbacks and Glide target
            // updates; the sleep gives background threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more idle, so tasks queued by the last step also run before the caller checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the app has no HTTP call in flight. */
    public static boolean networkIdle() {
        // Counts the calls OkHttp's dispatcher is running right now; calls still queued for a slot
        // are not included.
        return ((OkHttpClient) ApiClient.get().callFactory()).dispatcher().runningCallsCount() == 0;
    }

    /** True when the view shows a picture loaded by Glide, not one of the app's placeholders. */
    public static boolean loadedPicture(ImageView v) {
        // Drawables built from a resource record its id in their Robolectric shadow. A Glide
        // bitmap has none, so an id of 0 or less means a real load.
        return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0;
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown also requires the view to be attached and every ancestor to be visible.
        return v != null && v.isShown();
    }
}
