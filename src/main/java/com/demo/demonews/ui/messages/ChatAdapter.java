/*
 * Renders chat messages as bubbles. The current user's messages align to the end with their avatar
 * and read ticks, and the peer's align to the start with the peer's avatar. ChatActivity fills the
 * list with submit, appends with add and deletes with removeById, and each of these sends the
 * matching RecyclerView notification. Binding resolves bubble colors for the current day or night
 * mode from AppConfigManager, with theme resources underneath, and formats the message time from a
 * number or a string timestamp.
 */
package com.demo.demonews.ui.messages;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.net.dto.MessageDto;
import com.demo.demonews.util.AvatarLoader;
import com.demo.demonews.util.HtmlUtils;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {
    private final List<MessageDto> items = new ArrayList<>();
    private final int myUserId;

    private final String myAvatarUrl;
    private final String otherAvatarUrl;

    private Listener listener;
    public interface Listener { void onMessageLongClick(MessageDto m, int position); }
    public void setListener(Listener l) { this.listener = l; }

    public ChatAdapter(int myUserId, String myAvatarUrl, String otherAvatarUrl) {
        this.myUserId = myUserId;
        // Null avatar URLs become empty strings, so the blank checks in binding always have a
        // non-null value to trim.
        this.myAvatarUrl = myAvatarUrl == null ? "" : myAvatarUrl;
        this.otherAvatarUrl = otherAvatarUrl == null ? "" : otherAvatarUrl;
    }

    public void submit(MessageDto[] arr) {
        items.clear();
        if (arr != null) for (MessageDto m : arr) items.add(m);
        notifyDataSetChanged();
    }

    public void add(MessageDto m) {
        if (m == null) return;
        items.add(m);
        notifyItemInserted(items.size() - 1);
    }

    public void removeById(int msgId) {
        // Non-positive ids never match. Only the first item with the id is removed, and an unknown
        // id changes nothing.
        if (msgId <= 0) return;
        for (int i = 0; i < items.size(); i++) {
            MessageDto it = items.get(i);
            if (it != null && it.id == msgId) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        MessageDto m = items.get(pos);

        h.itemView.setOnLongClickListener(v -> {
            // The position is read at click time, not captured at bind, so after inserts or
            // removals the tap still maps to the item now shown. A holder being removed reports
            // NO_POSITION and is ignored.
            int p = h.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return true;
            if (listener != null) {
                MessageDto tapped = items.get(p);
                if (tapped != null) listener.onMessageLongClick(tapped, p);
            }
            // The long press is always consumed, even when no listener is set.
            return true;
        });

        h.text.setText(HtmlUtils.stripHtml(m.text()));
        h.time.setText(formatTime(m.created_at));

        // Night mode is read from the current resources configuration on each bind.
        int nightMask = h.itemView.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = (nightMask == Configuration.UI_MODE_NIGHT_YES);
        AppConfigManager cfg = AppConfigManager.get(h.itemView.getContext());
        Resources res = h.itemView.getResources();

        int defaultChatInBg   = res.getColor(R.color.md_theme_surfaceVariant);
        int defaultChatInText = res.getColor(R.color.md_theme_onSurface);
        int defaultChatOutBg  = res.getColor(R.color.md_theme_primaryContainer);
        int defaultChatOutTxt = res.getColor(R.color.md_theme_onPrimaryContainer);
        int defaultChatTime   = res.getColor(R.color.md_theme_outline);

        // Each color nests two config lookups. The chat-specific key's fallback argument is the
        // result of looking up the matching theme key, and that lookup in turn gets the resource
        // color.
        int chatInBg   = cfg.themeColor(isDark, "chat_in_bg",   cfg.themeColor(isDark, "md_theme_surfaceVariant", defaultChatInBg));
        int chatInText = cfg.themeColor(isDark, "chat_in_text", cfg.themeColor(isDark, "md_theme_onSurface",     defaultChatInText));
        int chatOutBg  = cfg.themeColor(isDark, "chat_out_bg",  cfg.themeColor(isDark, "md_theme_primaryContainer", defaultChatOutBg));
        int chatOutTxt = cfg.themeColor(isDark, "chat_out_text",cfg.themeColor(isDark, "md_theme_onPrimaryContainer", defaultChatOutTxt));
        int chatTime   = cfg.themeColor(isDark, "chat_time_text",cfg.themeColor(isDark, "md_theme_outline",    defaultChatTime));

        h.time.setTextColor(chatTime);

        // Own messages are those flagged outgoing or whose sender matches the current user id.
        // With no logged-in id (0 or less), only the flag counts.
        boolean mine = m.is_out || (myUserId > 0 && m.sender_id == myUserId);

        if (mine) {
            // Each branch sets the visibility of both avatars and the ticks explicitly, because a
            // recycled holder keeps the settings of the message it last showed.
            h.root.setGravity(Gravity.END);
            h.avatarRight.setVisibility(View.VISIBLE);
            h.avatarLeft.setVisibility(View.GONE);
            // For own messages the session avatar wins. The message's sender avatar is used only
            // when the session avatar is blank.
            String src = (myAvatarUrl != null && !myAvatarUrl.trim().isEmpty())
                    ? myAvatarUrl
                    : m.sender_avatar;
            AvatarLoader.load(h.avatarRight, src);

            h.ticks.setVisibility(View.VISIBLE);
            try {
                // Ticks use the primary color once the message is read and the outline color
                // before that.
                int tickColor = h.itemView.getResources().getColor(m.is_read
                        ? R.color.md_theme_primary : R.color.md_theme_outline);
                h.ticks.setColorFilter(tickColor);
            } catch (Throwable ignored) {}

            h.bubble.setCardBackgroundColor(chatOutBg);
            h.text.setTextColor(chatOutTxt);
        } else {
            h.root.setGravity(Gravity.START);
            h.avatarLeft.setVisibility(View.VISIBLE);
            h.avatarRight.setVisibility(View.GONE);
            // For the peer, the message's sender avatar wins, and the avatar passed through the
            // intent is the fallback.
            String src = (m.sender_avatar != null && !m.sender_avatar.trim().isEmpty())
                    ? m.sender_avatar
                    : otherAvatarUrl;
            AvatarLoader.load(h.avatarLeft, src);

            h.ticks.setVisibility(View.GONE);
            h.bubble.setCardBackgroundColor(chatInBg);
            h.text.setTextColor(chatInText);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Accepts a Number, a digit-only String, or a string in yyyy-MM-dd HH:mm:ss form read in the
     * default locale and time zone. Any other type, an unparsable string or a non-positive result
     * yields an empty string.
     */
    private static String formatTime(Object raw) {
        try {
            long value = 0L;
            if (raw instanceof Number) {
                value = ((Number) raw).longValue();
            } else if (raw instanceof String) {
                String s = ((String) raw).trim();
                // A digit string too long for a long makes parseLong throw, and the outer catch
                // turns that into an empty result.
                if (s.matches("^\\d+$")) {
                    value = Long.parseLong(s);
                } else {
                    try {
                        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date d = in.parse(s);
                        if (d != null) value = d.getTime();
                    } catch (Throwable ignored) { }
                }
            }
            // values below 10^12 are treated as seconds
            if (value > 0 && value < 1_000_000_000_000L) value *= 1000L;
            // For example, the string 1700000000 is below 10^12, so it becomes 1700000000000
            // milliseconds and is formatted as day.month.year hours:minutes.
            if (value > 0) {
                return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(value));
            }
        } catch (Throwable ignored) { }
        return "";
    }

    static class VH extends RecyclerView.ViewHolder {
        final LinearLayout root;
        final MaterialCardView bubble;
        final TextView text;
        final TextView time;
        final ImageView ticks;
        final ImageView avatarLeft;
        final ImageView avatarRight;

        VH(View v) {
            super(v);
            // The layout's root view must be a LinearLayout, because its gravity places the bubble
            // at the start or the end.
            root = (LinearLayout) v;
            bubble = v.findViewById(R.id.bubble);
            text = v.findViewById(R.id.text);
            time = v.findViewById(R.id.time);
            ticks = v.findViewById(R.id.ticks);
            avatarLeft = v.findViewById(R.id.avatar_left);
            avatarRight = v.findViewById(R.id.avatar_right);
        }
    }
}
