/*
 * Wraps Glide for avatar images. The url is first made absolute by HtmlUtils.normalizeUrl, then
 * either the placeholder is set directly or Glide loads a circle-cropped picture with the same
 * placeholder.
 */
package com.demo.demonews.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.demo.demonews.R;

/**
 * Loads a user avatar into an ImageView as a circle.
 */
public final class AvatarLoader {

    private AvatarLoader() {}

    /**
     * A null or blank url shows R.drawable.avatar_placeholder. Any earlier load into the view is
     * cleared first, so a recycled row never ends up with the previous user's picture. The
     * placeholder also stands in while loading and when the load fails.
     */
    public static void load(ImageView view, String url) {
        // Relative API paths become absolute here. A null url stays null and a blank one becomes
        // empty, and both are caught by the check below.
        String u = HtmlUtils.normalizeUrl(url);
        if (u == null || u.isEmpty()) {
            // Cancels any pending request for this view, which could otherwise finish later and
            // replace the placeholder.
            Glide.with(view).clear(view);
            view.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        Glide.with(view)
                .load(u)
                .circleCrop()
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .into(view);
    }
}
