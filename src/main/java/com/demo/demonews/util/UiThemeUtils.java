/*
 * Colours the status and navigation bars from the remote config or the theme resources, and picks
 * light or dark bar icons by luminance. isDark and isLight are package-level helpers that
 * RemoteThemeApplier uses as well.
 */
package com.demo.demonews.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;

/**
 * System bar colours shared by every screen.
 */
public final class UiThemeUtils {

    private UiThemeUtils() {}

    /**
     * Status bar in the primary background colour and navigation bar in the surface colour, both
     * from the remote config when it has them and from R.color.md_theme_primary_bg /
     * md_theme_surface otherwise, for the current day/night mode. Bar icons turn dark on a light
     * bar and light on a dark one.
     */
    public static void applySystemBars(Activity activity) {
        Window w = activity.getWindow();
        boolean dark = isDark(activity);
        AppConfigManager cfg = AppConfigManager.get(activity);
        int statusColor = cfg.primaryBgColor(dark, ContextCompat.getColor(activity, R.color.md_theme_primary_bg));
        int navColor = cfg.surfaceColor(dark, ContextCompat.getColor(activity, R.color.md_theme_surface));

        w.setStatusBarColor(statusColor);
        w.setNavigationBarColor(navColor);

        // The compat controller maps the icon appearance onto whichever system API the device has.
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(w, w.getDecorView());
        c.setAppearanceLightStatusBars(isLight(statusColor));
        c.setAppearanceLightNavigationBars(isLight(navColor));
    }

    static boolean isDark(Activity activity) {
        // Masks uiMode down to its night bits; only NIGHT_YES counts as dark, so an undefined mode
        // is treated as day.
        int night = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Alpha is ignored: the bars are drawn opaque. */
    static boolean isLight(int color) {
        // Luminance runs from 0 for black to 1 for white, and above 0.5 counts as light. Pure
        // white gives 1.0 and gets dark icons; mid grey 0x808080 gives about 0.22 and gets light
        // icons.
        return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(color, 255)) > 0.5;
    }
}
