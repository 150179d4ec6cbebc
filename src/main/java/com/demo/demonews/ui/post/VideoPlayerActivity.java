/*
 * Plays one video full screen with an ExoPlayer and hands the playback state back to the activity
 * that started it. onCreate takes the start position and play flag from the extras, or from the
 * saved state after a recreation, and prepares the player there. onStop pauses and records the
 * play flag. onSaveInstanceState and finish read the player's current position, and onDestroy
 * releases the player. The same three keys serve for the intent extras, the saved state and the
 * result intent.
 */
package com.demo.demonews.ui.post;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.demo.demonews.R;

/**
 * Fullscreen video. Extras: "url" (String), "position" (long, ms) and "play" (boolean, default
 * true). Closing it, by back or by the fullscreen button of the controls, returns RESULT_OK with
 * the current "position" and "play", so the post screen can carry on from there.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_PLAY = "play";

    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * onStop pauses, and from API 28 the state is saved after onStop, so the play state from just
     * before the pause is kept here for onSaveInstanceState.
     */
    private boolean stopped = false;
    /**
     * This is read only while stopped is true. onStart clears stopped, so a stale value is never
     * used after the screen returns.
     */
    private boolean playWhenStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Draws under the system bars and hides them; a swipe from the edge shows them for a
        // moment.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        bars.hide(WindowInsetsCompat.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        String url = getIntent().getStringExtra(EXTRA_URL);
        long position = getIntent().getLongExtra(EXTRA_POSITION, 0L);
        boolean play = getIntent().getBooleanExtra(EXTRA_PLAY, true);
        // After a rotation the state saved below wins over the extras, so playback goes on where
        // it was.
        if (savedInstanceState != null) {
            // The extras act as defaults, so a saved state missing a key keeps the value from the
            // intent.
            position = savedInstanceState.getLong(EXTRA_POSITION, position);
            play = savedInstanceState.getBoolean(EXTRA_PLAY, play);
        }

        playerView = findViewById(R.id.player_view);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // With no url the player is built and attached but never given media, so nothing plays.
        if (url != null && !url.isEmpty()) {
            // The start position goes in with the media item, so playback begins there without a
            // separate seek.
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)), position);
            player.prepare();
            player.setPlayWhenReady(play);
        }

        // The minimal controls carry a fullscreen button; here it leaves fullscreen.
        View btnFullscreen = findViewById(R.id.btn_fullscreen);
        if (btnFullscreen != null) btnFullscreen.setOnClickListener(v -> finish());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            outState.putLong(EXTRA_POSITION, player.getCurrentPosition());
            // Example: the video is playing and the app goes to the background. onStop records
            // true and pauses, so getPlayWhenReady now returns false, but true is saved and
            // playback resumes after recreation.
            outState.putBoolean(EXTRA_PLAY, stopped ? playWhenStopped : player.getPlayWhenReady());
        }
    }

    /**
     * Every way out of the screen goes through here, so the result always holds the state at the
     * moment of leaving.
     */
    @Override
    public void finish() {
        if (player != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_POSITION, player.getCurrentPosition());
            data.putExtra(EXTRA_PLAY, player.getPlayWhenReady());
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    /**
     * Pauses in the background; the player itself lives until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            playWhenStopped = player.getPlayWhenReady();
            player.pause();
        }
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        // The view is detached before release so it no longer holds a released player. Setting
        // player to null makes the later null checks skip it.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
