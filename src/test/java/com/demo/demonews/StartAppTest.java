/*
 * Drives the launch path end to end. The launcher intent opens SplashActivity, whose timer leads
 * to MainActivity, which then loads categories and posts from BackendServer. The test then checks
 * that the unique updates work is scheduled. It renders the decor view into a PNG and prints the
 * title, tab names and first post.
 */
package com.demo.demonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: README's start command runs this class alone. It launches the app as Android does,
 * saves target/start.png of the news tab and prints what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void launcherShowsSplashThenNewsFromServer() throws Exception {
        // Shows that the config seeded in AppTest reached ApiClient before any request.
        assertEquals(server.baseUrl(), ApiClient.getBaseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals("DemoNews", ((TextView) splash.findViewById(R.id.tv_app_name)).getText().toString());
        // Advances the clock by 1.5 s, midway through the splash, when the loading text should end
        // in a percent sign.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(((TextView) splash.findViewById(R.id.tv_loading)).getText().toString().endsWith("%"));
        // Another 2 s lets the splash finish and start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // Robolectric records the started intent instead of launching it, so MainActivity is built
        // from it by hand below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // visible() attaches the window, so views get laid out and RecyclerView binds its rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        TabLayout tabs = main.findViewById(R.id.tab_categories);
        // Categories and the first feed page arrive asynchronously; waitFor pumps the looper until
        // both are in.
        waitFor(() -> tabs.getTabCount() > 0 && firstFeed(main) != null && firstFeed(main).getAdapter().getItemCount() > 0);
        assertEquals("Новости", tabs.getTabAt(0).getText().toString());
        // The first row's image must be a Glide bitmap, not the placeholder.
        waitFor(() -> loadedPicture(firstFeed(main).getChildAt(0).findViewById(R.id.post_image)));

        // get blocks on the returned future until WorkManager answers.
        List<WorkInfo> updates = WorkManager.getInstance(app).getWorkInfosForUniqueWork("demo_news_updates").get();
        assertFalse(updates.isEmpty());

        View root = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/start.png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder tabNames = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) tabNames.append(i > 0 ? ", " : "").append(tabs.getTabAt(i).getText());
        RecyclerView feed = firstFeed(main);
        System.out.println("Screen saved to " + png.getAbsolutePath() + "\n" + main.getTitle() + " | tabs: " + tabNames
                + "\nfirst post: " + ((TextView) feed.getChildAt(0).findViewById(R.id.post_title)).getText()
                + " (" + feed.getAdapter().getItemCount() + " loaded)");
    }

    private static RecyclerView firstFeed(MainActivity main) {
        return main.findViewById(R.id.rv_posts);
    }
}
