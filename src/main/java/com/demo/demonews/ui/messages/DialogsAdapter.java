/*
 * Shows a list of conversations and forwards user actions on them. submit fills the list from a
 * server array, and removeConversation drops one row locally. onBindViewHolder shows each row's
 * display name, its last message as plain text, its avatar and its unread badge, and passes taps
 * and long presses to the Listener. The items list belongs to the adapter, and every change to it
 * is followed by a notify call.
 */
package com.demo.demonews.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.DialogDto;
import com.demo.demonews.util.AvatarLoader;
import com.demo.demonews.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.VH> {

    public interface Listener {
        void onOpenDialog(DialogDto d);
        /** Long-press — удалить диалог. */
        void onDeleteDialog(DialogDto d);
    }

    /**
     * Rows in display order. An index in this list is also the adapter position, so
     * removeConversation can pass its loop index straight to notifyItemRemoved.
     */
    private final List<DialogDto> items = new ArrayList<>();
    private final Listener listener;

    public DialogsAdapter(Listener l) { this.listener = l; }

    /**
     * Replaces the whole list and redraws everything. A null array leaves the list empty, and null
     * elements are skipped, as a row can't show them.
     */
    public void submit(DialogDto[] arr) {
        items.clear();
        if (arr != null) for (DialogDto d : arr) if (d != null) items.add(d);
        notifyDataSetChanged();
    }

    /**
     * Removes the first row whose conversation_id matches and animates only that row. Ids of zero
     * or below are ignored, so an unset id removes nothing. Example: with ids 5, 7 and 9,
     * removeConversation(7) removes index 1 and notifies position 1.
     */
    public void removeConversation(int conversationId) {
        if (conversationId <= 0) return;
        for (int i = 0; i < items.size(); i++) {
            DialogDto d = items.get(i);
            if (d != null && d.conversation_id == conversationId) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        DialogDto d = items.get(pos);
        // Prefers fullname and falls back to name when fullname is null or empty. MessagesFragment
        // uses the same rule when it opens or deletes a dialog.
        String name = (d.fullname != null && !d.fullname.isEmpty()) ? d.fullname : d.name;
        h.name.setText(name);

        // A dialog without a last message gets an empty preview instead of a null.
        String lastText = d.last != null ? d.last.text : "";
        // Убираем HTML-теги из превью последнего сообщения.
        h.last.setText(HtmlUtils.stripHtml(lastText));

        AvatarLoader.load(h.avatar, d.foto);

        // Holders are recycled, so both branches are needed; otherwise a badge from an earlier row
        // would stay. A count of zero or less uses GONE, so the row keeps no space for the badge.
        if (d.unread_count > 0) {
            h.badge.setVisibility(View.VISIBLE);
            h.badge.setText(String.valueOf(d.unread_count));
        } else {
            h.badge.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> listener.onOpenDialog(d));
        h.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onDeleteDialog(d);
            // Returning true consumes the long press, so the click listener doesn't also fire.
            return true;
        });
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Looks up the row's views once per inflated layout, so binding doesn't search the view tree
     * each time.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar; TextView name, last, badge;
        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name   = v.findViewById(R.id.name);
            last   = v.findViewById(R.id.last);
            badge  = v.findViewById(R.id.badge);
        }
    }
}
