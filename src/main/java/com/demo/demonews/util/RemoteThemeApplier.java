/*
 * Reads the day or night colours from AppConfigManager, with resource fallbacks, and paints the
 * activity's system bars, window, toolbar, bottom navigation and splash root with them. The
 * toolbar's text and icon colour is checked against the toolbar background and swapped for black
 * or white when the contrast is too low. Icon tinting runs twice: once at once and once from a
 * runnable posted to the toolbar.
 */
package com.demo.demonews.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;

/**
 * Applies the theme colours of the remote config to a screen. Every colour falls back to its
 * R.color.md_theme_* resource, so without a config the screen looks as its layout and theme say.
 */
public final class RemoteThemeApplier {

    private RemoteThemeApplier() {}

    /**
     * Safe to call repeatedly (MainActivity calls it on every config change). Covers the system
     * bars (see UiThemeUtils), the window background, and the views a screen may have:
     * R.id.toolbar (primary background, with onPrimary title and icons), R.id.bottom_nav (surface)
     * and R.id.root (the splash, primary background). Views a screen lacks are skipped.
     */
    public static void apply(Activity activity) {
        // The night flag selects which of the config's colour sets each getter below reads.
        boolean dark = UiThemeUtils.isDark(activity);
        AppConfigManager cfg = AppConfigManager.get(activity);

        // Each getter takes the resource colour as its fallback, so a value missing from the
        // config ends up as the theme colour.
        int background = cfg.backgroundColor(dark, ContextCompat.getColor(activity, R.color.md_theme_background));
        int surface = cfg.surfaceColor(dark, ContextCompat.getColor(activity, R.color.md_theme_surface));
        int primaryBg = cfg.primaryBgColor(dark, ContextCompat.getColor(activity, R.color.md_theme_primary_bg));
        int onPrimary = cfg.onPrimaryColor(dark, ContextCompat.getColor(activity, R.color.md_theme_onPrimary));
        // onPrimary is meant for the primary colour; on the darker primary background it can be
        // unreadable (the night onPrimary is a dark blue), so then plain white or black is used.
        if (ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(onPrimary, 255), ColorUtils.setAlphaComponent(primaryBg, 255)) < 3.0) {
            // Black on a light background, white otherwise, judged by the same luminance test that
            // picks the system bar icons.
            onPrimary = UiThemeUtils.isLight(primaryBg) ? Color.BLACK : Color.WHITE;
        }

        // The bars get the same config colours through UiThemeUtils, which reads the config again.
        UiThemeUtils.applySystemBars(activity);
        // The decor view's colour shows wherever the content does not paint its own background.
        activity.getWindow().getDecorView().setBackgroundColor(background);

        View tb = activity.findViewById(R.id.toolbar);
        // The instanceof check also rules out null and a toolbar id set on some other view type.
        if (tb instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) tb;
            toolbar.setBackgroundColor(primaryBg);
            toolbar.setTitleTextColor(onPrimary);
            toolbar.setSubtitleTextColor(onPrimary);
            tintIcons(toolbar, onPrimary);
            // Screens often add the Up arrow or the menu after this call (AboutActivity sets Up
            // right after it), so the icons are tinted once more after they are in place.
            final int fg = onPrimary;
            // fg is a final copy because the lambda cannot capture onPrimary, which may be
            // reassigned above.
            toolbar.post(() -> tintIcons(toolbar, fg));
        }

        View bottomNav = activity.findViewById(R.id.bottom_nav);
        if (bottomNav != null) bottomNav.setBackgroundColor(surface);

        View root = activity.findViewById(R.id.root);
        if (root != null) root.setBackgroundColor(primaryBg);
    }

    /**
     * Navigation, overflow and menu item icons of the toolbar, as far as they exist now.
     */
    private static void tintIcons(Toolbar toolbar, int color) {
        // Each icon is taken from the toolbar, wrapped, tinted and set back, so the toolbar draws
        // the tinted wrapper.
        Drawable nav = toolbar.getNavigationIcon();
        if (nav != null) {
            // mutate() keeps the tint off other users of the same drawable.
            nav = DrawableCompat.wrap(nav.mutate());
            DrawableCompat.setTint(nav, color);
            toolbar.setNavigationIcon(nav);
        }
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            overflow = DrawableCompat.wrap(overflow.mutate());
            DrawableCompat.setTint(overflow, color);
            toolbar.setOverflowIcon(overflow);
        }
        // Items without an icon, such as text-only actions, are skipped.
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon == null) continue;
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }
    }
}
