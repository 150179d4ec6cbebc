/*
 * Lists notification items as two-line rows and passes the tapped item to a listener. submit
 * copies the given list into the adapter and redraws every row. onBindViewHolder fills the title
 * and subtitle and attaches a click handler for that row's item.
 */
package com.demo.demonews.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of NotificationsActivity: title and subtitle of each NotificationItem; a tap hands the item
 * to the listener.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.VH> {

    public interface Listener {
        void onClick(NotificationItem item);
    }

    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * The listener may be null, and taps are then ignored.
     */
    private final Listener listener;

    public NotificationsAdapter(Listener l) { this.listener = l; }

    /**
     * Replaces the whole list with a copy of the given one. Null leaves it empty.
     */
    public void submit(List<NotificationItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        NotificationItem n = items.get(pos);
        // A null title or subtitle shows as empty text, so a recycled row never keeps an earlier
        // item's text.
        h.title.setText(n.title == null ? "" : n.title);
        h.sub.setText(n.subtitle == null ? "" : n.subtitle);
        // The click handler is set on every bind and captures this row's item, so a recycled row
        // reports the item it now shows.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onClick(n); });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title, sub;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.nt_title);
            sub = v.findViewById(R.id.nt_sub);
        }
    }
}
