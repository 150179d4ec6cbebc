/*
 * Supplies drawables for img tags when story HTML is turned into spans. getDrawable returns a
 * PlaceholderDrawable at once, because Html needs a drawable synchronously. A Glide target later
 * fills it with the bitmap and sizes it to the TextView's content width. It then makes the
 * TextView lay out its text again. The getter holds the TextView and Context for as long as the
 * loads it starts are running.
 */
package com.demo.demonews.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Html.ImageGetter for story text: each img gets an empty placeholder drawable at once, Glide
 * loads the picture in the background, and when it arrives the placeholder takes it over and the
 * TextView's text is set again so the line heights are measured anew.
 */
public class GlideImageGetter implements Html.ImageGetter {
    /**
     * The view whose content width caps the picture size and whose text is reset when a picture
     * arrives.
     */
    private final TextView textView;
    /**
     * Used as Glide's request scope and for the resources of each BitmapDrawable.
     */
    private final Context context;

    public GlideImageGetter(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Returned to Html before anything is loaded. Its bounds stay 0x0 until the bitmap is in,
        // so the span takes no room at first.
        final PlaceholderDrawable holder = new PlaceholderDrawable();
        String url = HtmlUtils.normalizeUrl(source);
        // An img without src stays an empty, zero-sized placeholder.
        if (url == null || url.isEmpty()) return holder;

        // The anonymous target captures holder, so the very drawable Html already placed in the
        // text is the one that gets filled.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Wider pictures are scaled down to the text width, keeping their aspect ratio.
                // Before the first layout the width is 0 and the picture keeps its own size.
                int max = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (max > 0 && w > max) {
                    // Example: a 1200x800 bitmap in a view with 600 px of content width is scaled
                    // by 0.5, so it becomes 600x400.
                    h = Math.round(h * (max / (float) w));
                    w = max;
                }
                // These bounds give the span its size in the text; PlaceholderDrawable copies them
                // in setDrawable.
                d.setBounds(0, 0, w, h);
                holder.setDrawable(d);
                // Setting the same text again makes the TextView rebuild its layout with the new
                // bounds; without it the line would keep its old height.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide clears the target when the request is released; the holder then draws
                // nothing and shrinks to zero size.
                holder.setDrawable(null);
            }
        });
        return holder;
    }

    /**
     * Draws whatever drawable it was given last; its bounds follow that drawable's bounds.
     */
    private static class PlaceholderDrawable extends Drawable {
        /**
         * Null until a picture arrives and again after clearing; draw then paints nothing.
         */
        private Drawable drawable;

        void setDrawable(Drawable d) {
            drawable = d;
            if (d != null) setBounds(d.getBounds());
            else setBounds(0, 0, 0, 0);
            // Requests a redraw from whatever callback is attached to this drawable.
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        /**
         * Alpha and colour filters are ignored. Opacity is TRANSLUCENT because the picture may
         * have transparency or may be absent.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
