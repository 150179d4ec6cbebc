package com.demo.demonews.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.push.PushRegistrar;
import com.demo.demonews.util.RemoteThemeApplier;
import com.demo.demonews.work.ConfigSyncWorker;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class SplashActivity extends AppCompatActivity {

    private ValueAnimator phase1;
    private ValueAnimator phase2;
    private ObjectAnimator shimmerAnim;
    private ObjectAnimator fadeInAnim;
    private ObjectAnimator logoPulseX;
    private ObjectAnimator logoPulseY;
    private boolean started = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Splash-screen compat API (показывает системный сплэш перед UI)
        androidx.core.splashscreen.SplashScreen splash = androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        // installSplashScreen above has to run before this call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_custom);

        DemoNewsApp.get().applyThemeFromSettings();
        RemoteThemeApplier.apply(this);
        // app name from config
        try {
            TextView tv = findViewById(R.id.tv_app_name);
            if (tv != null) tv.setText(AppConfigManager.get(this).appName(getString(R.string.app_name)));
        } catch (Throwable ignored) {}

        // Делаем системный splash видимым ~150мс
        final long t0 = System.currentTimeMillis();
        try {
            // Polled by the system splash. It stays up while less than 150 ms have passed since
            // t0.
            splash.setKeepOnScreenCondition(() -> System.currentTimeMillis() - t0 < 150);
        } catch (Throwable ignored) {}

        View root = findViewById(R.id.root);
        LinearProgressIndicator progress = findViewById(R.id.progress);
        TextView tvLoading = findViewById(R.id.tv_loading);
        ImageView logo = findViewById(R.id.iv_logo);
        View shimmer = findViewById(R.id.progress_shimmer);
        View progressWrap = findViewById(R.id.progress_wrap);

        // Smooth fade-in for main content
        try {
            // Alpha is zeroed first so the content does not flash fully visible before the fade
            // starts.
            root.setAlpha(0f);
            fadeInAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f);
            fadeInAnim.setDuration(420);
            fadeInAnim.setInterpolator(new DecelerateInterpolator());
            fadeInAnim.start();
        } catch (Throwable ignored) {}

        // Logo gentle pulse
        try {
            logoPulseX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 1.0f, 1.06f, 1.0f);
            // These repeat forever and stop only in stopAnims.
            logoPulseX.setRepeatCount(ObjectAnimator.INFINITE);
            logoPulseX.setDuration(1200);
            logoPulseX.setInterpolator(new DecelerateInterpolator());
            logoPulseX.start();
            logoPulseY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1.0f, 1.06f, 1.0f);
            logoPulseY.setRepeatCount(ObjectAnimator.INFINITE);
            logoPulseY.setDuration(1200);
            logoPulseY.setInterpolator(new DecelerateInterpolator());
            logoPulseY.start();
        } catch (Throwable ignored) {}

        // Shimmer across progress bar
        try {
            // Posted so that layout has run and the widths read in startShimmer are real.
            progressWrap.post(() -> startShimmer(progressWrap, shimmer));
        } catch (Throwable ignored) {}

        // Синхронизация push-регистрации
        try { PushRegistrar.syncNow(this); } catch (Throwable ignored) {}

        // Фоновая синхронизация конфигурации
        try {
            // force=false is passed to ConfigSyncWorker. The result is not awaited before moving
            // on.
            Data input = new Data.Builder().putBoolean("force", false).build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ConfigSyncWorker.class).setInputData(input).build();
            WorkManager.getInstance(this).enqueue(req);
        } catch (Throwable ignored) {}

        progress.setProgress(0);
        setPhaseText(tvLoading, 0);

        // Progress goes from 0 to 100, linear over 3000 ms. With the 120 ms pause the splash lasts
        // about 3.1 s whatever the sync calls do.
        phase1 = ValueAnimator.ofInt(0, 100);
        phase1.setDuration(3000);
        phase1.setInterpolator(new LinearInterpolator());
        phase1.addUpdateListener(anim -> {
            int p = (int) anim.getAnimatedValue();
            progress.setProgress(p);
            setPhaseText(tvLoading, p);
        });
        phase1.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // небольшая пауза перед переходом
                new Handler(Looper.getMainLooper()).postDelayed(SplashActivity.this::goNext, 120);
            }
        });
        phase1.start();
    }

    private void setPhaseText(TextView tv, int progress){
        if (tv == null) return;
        String base;
        // Thresholds 33 and 66 split the bar into three texts. For example, 50 shows the second
        // text with "50%".
        if (progress < 33) base = "Подключаемся…";
        else if (progress < 66) base = "Загружаем данные…";
        else base = "Почти готово…";
        tv.setText(base + " " + progress + "%");
    }

    private void startShimmer(View wrap, View stripe){
        if (wrap == null || stripe == null) return;
        int width = wrap.getWidth();
        // Before layout both widths may be 0, hence the fallbacks. A 1000 px wrap with a 140 px
        // stripe animates from -140 to 1140, fully off both edges.
        if (width <= 0) width = 1;
        int stripeW = stripe.getWidth();
        if (stripeW <= 0) stripeW = 140;
        float start = -stripeW;
        float end = width + stripeW;
        stripe.setTranslationX(start);
        shimmerAnim = ObjectAnimator.ofFloat(stripe, View.TRANSLATION_X, start, end);
        shimmerAnim.setDuration(900);
        shimmerAnim.setRepeatCount(ObjectAnimator.INFINITE);
        shimmerAnim.setRepeatMode(ObjectAnimator.RESTART);
        shimmerAnim.setInterpolator(new DecelerateInterpolator());
        shimmerAnim.start();
    }

    private TimeInterpolator pathInterpolatorSafe(float c1x, float c1y, float c2x, float c2y){
        try{ return new PathInterpolator(c1x, c1y, c2x, c2y); }catch(Throwable ignored){ return new DecelerateInterpolator(); }
    }

    private void goNext() {
        if (started) return;
        // Cancelling phase1 also fires its onAnimationEnd, which posts goNext again. This flag
        // keeps the launch to one run.
        started = true;
        stopAnims();
        Intent main = new Intent(this, MainActivity.class);
        // проброс extras из текущего intent (например, post_id) в главный экран
        try{
            Intent src = getIntent();
            // Every extra is copied, including push_target and post_id, so MainActivity can open
            // the target of a push.
            if (src != null && src.getExtras() != null) main.putExtras(src.getExtras());
        }catch(Throwable ignored){}
        // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, so back does
        // not return to the splash.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    /**
     * Each cancel has its own try, so one failure does not skip the rest.
     */
    private void stopAnims(){
        try{ if(phase1!=null) phase1.cancel(); }catch(Throwable ignored){}
        try{ if(phase2!=null) phase2.cancel(); }catch(Throwable ignored){}
        try{ if(shimmerAnim!=null) shimmerAnim.cancel(); }catch(Throwable ignored){}
        try{ if(fadeInAnim!=null) fadeInAnim.cancel(); }catch(Throwable ignored){}
        try{ if(logoPulseX!=null) logoPulseX.cancel(); }catch(Throwable ignored){}
        try{ if(logoPulseY!=null) logoPulseY.cancel(); }catch(Throwable ignored){}
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A splash closed before its end (back pressed) launches nothing: goNext still gets posted
        // when stopAnims cancels phase1.
        started = true;
        stopAnims();
    }
}
