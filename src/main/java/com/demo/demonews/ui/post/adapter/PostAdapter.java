/*
 * Shows the post feed in two layouts and keeps each post's like and bookmark state in step with
 * the screen. submit copies the list. onBindViewHolder fills a row and wires the open, like and
 * bookmark gestures. The update and rollback methods change one post by id and redraw its row.
 * Taps change the PostDto in the list before calling the listener, so the listener calls update*
 * with the server's values or rollback* with the previous ones. The layout depends only on
 * position: whichever post is at index 0 gets the featured card.
 */
package com.demo.demonews.ui.post.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.util.Haptics;
import com.demo.demonews.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Post feed rows: the first post as a large featured card (item_post_featured), the rest as
 * compact rows (item_post_compact). A like tap or a long press (bookmark) flips the post at once
 * and then tells the listener, which confirms with update* or undoes with rollback*.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.VH> {

    public interface Listener {
        void onOpen(int postId);
        /**
         * newLiked and the count shown are already applied; prevCount and prevLiked are the
         * values to roll back to.
         */
        void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked);
        /**
         * newValue is already stored in the post, and prevValue is what rollbackBookmark needs.
         */
        void onBookmark(int postId, boolean newValue, boolean prevValue);
    }

    private static final int TYPE_FEATURED = 0;
    private static final int TYPE_COMPACT = 1;

    private final List<PostDto> items = new ArrayList<>();
    private final Listener listener;

    public PostAdapter(Listener l) { this.listener = l; }

    /**
     * Copies the list, so the caller may keep changing its own. Null leaves the feed empty.
     */
    public void submit(List<PostDto> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * This sets both fields from the arguments rather than toggling, so a repeated call gives the
     * same row. An id no longer in the list, for example after a new submit, is ignored.
     */
    public void updateLikeState(int postId, int likeCount, boolean liked) {
        int i = indexOf(postId);
        if (i < 0) return;
        items.get(i).like_count = likeCount;
        items.get(i).liked = liked;
        notifyItemChanged(i);
    }

    /**
     * Writes the previous values back through updateLikeState and redraws the row.
     */
    public void rollbackLike(int postId, int prevCount, boolean prevLiked) {
        updateLikeState(postId, prevCount, prevLiked);
    }

    public void updateBookmarkState(int postId, boolean bookmarked) {
        int i = indexOf(postId);
        if (i < 0) return;
        items.get(i).bookmarked = bookmarked;
        notifyItemChanged(i);
    }

    public void rollbackBookmark(int postId, boolean prevValue) {
        updateBookmarkState(postId, prevValue);
    }

    /**
     * This is a linear scan that skips null entries. With duplicate ids the first match wins, and
     * it returns -1 when the id is absent.
     */
    private int indexOf(int postId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).id == postId) return i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 posts, position 0 uses item_post_featured and positions 1 to 4 use
        // item_post_compact.
        return position == 0 ? TYPE_FEATURED : TYPE_COMPACT;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FEATURED ? R.layout.item_post_featured : R.layout.item_post_compact;
        return new VH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        PostDto p = items.get(pos);

        h.title.setText(p.title == null ? "" : p.title);
        String desc = HtmlUtils.stripHtml(p.short_story);
        h.desc.setText(desc);
        // The description is hidden when the stripped text is empty. Both branches set visibility
        // because rows are recycled.
        h.desc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        h.date.setText(p.date == null ? "" : p.date);
        h.views.setText(String.valueOf(p.views));
        h.comments.setText(String.valueOf(p.comments_count));
        bindLike(h, p);

        // image_url first, else the first picture of the short story; without either the
        // placeholder shows.
        String image = (p.image_url != null && !p.image_url.isEmpty()) ? p.image_url : HtmlUtils.extractFirstImageUrl(p.short_story);
        image = HtmlUtils.normalizeUrl(image);
        if (image != null && !image.isEmpty()) {
            Glide.with(h.image).load(image).centerCrop().placeholder(R.drawable.news_placeholder).error(R.drawable.news_placeholder).into(h.image);
        } else {
            // Clearing cancels any load still running for this recycled view, so an older post's
            // picture cannot land over the placeholder.
            Glide.with(h.image).clear(h.image);
            h.image.setImageResource(R.drawable.news_placeholder);
        }

        // The badge shows when there is either a video_url or a video found in the short story's
        // HTML.
        boolean hasVideo = (p.video_url != null && !p.video_url.isEmpty()) || HtmlUtils.extractFirstVideoUrl(p.short_story) != null;
        h.videoBadge.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(p.id); });

        h.likes.setOnClickListener(v -> {
            Haptics.tap(v);
            boolean prevLiked = p.liked;
            int prevCount = p.like_count;
            p.liked = !prevLiked;
            // Never below 0, e.g. unliking a post shown with 0 likes stays at 0.
            p.like_count = Math.max(0, prevCount + (p.liked ? 1 : -1));
            bindLike(h, p);
            if (listener != null) listener.onLike(p.id, p.liked, prevCount, prevLiked);
        });

        // Returning true consumes the long press, so the ordinary click that opens the post does
        // not also fire.
        h.itemView.setOnLongClickListener(v -> {
            Haptics.tap(v);
            boolean prev = p.bookmarked;
            // The row has no view for the bookmark, so unlike a like tap nothing is repainted
            // here.
            p.bookmarked = !prev;
            if (listener != null) listener.onBookmark(p.id, p.bookmarked, prev);
            return true;
        });
    }

    /**
     * Liked posts show the count and the thumb in the primary colour, others in the outline
     * colour.
     */
    private static void bindLike(VH h, PostDto p) {
        h.likes.setText(String.valueOf(p.like_count));
        int color = ContextCompat.getColor(h.itemView.getContext(), p.liked ? R.color.md_theme_primary : R.color.md_theme_outline);
        h.likes.setTextColor(color);
        // The text and the icon tint get the same colour, so the count and the thumb always match.
        TextViewCompat.setCompoundDrawableTintList(h.likes, ColorStateList.valueOf(color));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title, desc, date, views, comments, likes;
        final ImageView image, videoBadge;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.post_title);
            desc = v.findViewById(R.id.post_desc);
            date = v.findViewById(R.id.post_date);
            views = v.findViewById(R.id.post_views);
            comments = v.findViewById(R.id.post_comments);
            likes = v.findViewById(R.id.post_likes);
            image = v.findViewById(R.id.post_image);
            videoBadge = v.findViewById(R.id.post_video_badge);
        }
    }
}
