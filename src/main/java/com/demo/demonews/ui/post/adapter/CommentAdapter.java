/*
 * Binds comments to rows and handles the like and reply taps of each row. submit replaces the
 * list. onBindViewHolder fills a row from its CommentDto and wires the buttons, and bindLike
 * repaints the count and the tint. A like tap changes the CommentDto itself before the listener
 * hears of it, so the list always holds what is shown. Restoring an earlier state is left to the
 * listener, since this adapter offers no rollback method.
 */
package com.demo.demonews.ui.post.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.CommentDto;
import com.demo.demonews.util.AvatarLoader;
import com.demo.demonews.util.Haptics;
import com.demo.demonews.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows (item_comment). A like tap flips the comment at once and reports the values to
 * roll back to; the screen confirms or restores them and submits again.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.VH> {

    public interface Listener {
        /**
         * newLiked is already stored and shown. prevCount and prevLiked are the values the row had
         * before the tap.
         */
        void onLike(int commentId, boolean newLiked, int prevCount, boolean prevLiked);
        void onReply(CommentDto comment);
    }

    private final List<CommentDto> items = new ArrayList<>();
    private final Listener listener;

    public CommentAdapter(Listener l) { this.listener = l; }

    /**
     * Replaces the whole list. A null array leaves it empty.
     */
    public void submit(CommentDto[] arr) {
        items.clear();
        if (arr != null) for (CommentDto c : arr) items.add(c);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        CommentDto c = items.get(pos);

        // Full name when there is one, else the login.
        h.author.setText(displayName(c.user_fullname, c.author));
        h.date.setText(c.date == null ? "" : c.date);
        h.text.setText(HtmlUtils.stripHtml(c.text));
        AvatarLoader.load(h.avatar, c.user_avatar);

        // Visibility is set in both branches because a recycled row may still show the reply line
        // of an earlier comment.
        if (c.reply_to != null) {
            h.replyTo.setVisibility(View.VISIBLE);
            h.replyTo.setText("Ответ для " + displayName(c.reply_to.fullname, c.reply_to.author));
        } else {
            h.replyTo.setVisibility(View.GONE);
        }

        bindLike(h, c);

        // The listener is set again on every bind and captures this row's CommentDto, so a
        // recycled view acts on the comment it shows now.
        h.likeBtn.setOnClickListener(v -> {
            Haptics.tap(v);
            boolean prevLiked = c.liked;
            int prevCount = c.like_count;
            c.liked = !prevLiked;
            // Examples: liked with 3 becomes unliked with 2, unliked with 0 becomes liked with 1,
            // and an unlike at 0 stays at 0.
            c.like_count = Math.max(0, prevCount + (c.liked ? 1 : -1));
            bindLike(h, c);
            if (listener != null) listener.onLike(c.id, c.liked, prevCount, prevLiked);
        });
        h.replyBtn.setOnClickListener(v -> { if (listener != null) listener.onReply(c); });
    }

    private static void bindLike(VH h, CommentDto c) {
        h.likeCount.setText(String.valueOf(c.like_count));
        h.likeBtn.setColorFilter(ContextCompat.getColor(h.itemView.getContext(),
                c.liked ? R.color.md_theme_primary : android.R.color.darker_gray));
    }

    /**
     * A full name of only spaces counts as missing, and a null login gives an empty string, so
     * setText never receives null.
     */
    private static String displayName(String fullname, String login) {
        if (fullname != null && !fullname.trim().isEmpty()) return fullname;
        return login == null ? "" : login;
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per inflated row and reused on every bind.
         */
        final ImageView avatar, likeBtn;
        final TextView author, date, text, replyTo, likeCount, replyBtn;

        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.comment_avatar);
            author = v.findViewById(R.id.comment_author);
            date = v.findViewById(R.id.comment_date);
            text = v.findViewById(R.id.comment_text);
            replyTo = v.findViewById(R.id.comment_reply_to);
            likeBtn = v.findViewById(R.id.comment_like_btn);
            likeCount = v.findViewById(R.id.comment_like_count);
            replyBtn = v.findViewById(R.id.comment_reply_btn);
        }
    }
}
