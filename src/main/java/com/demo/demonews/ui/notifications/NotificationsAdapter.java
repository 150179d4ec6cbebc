/*
 * Keeps an in-memory list of notification DTOs and renders each as a title and subtitle row. The
 * text and tap action are chosen by the type string: "news" rows open a news item by its id,
 * "message" rows open a chat with the sender, and any other type gets a generic title and no tap
 * action. submit replaces the whole list. get and removeAt give bounds-checked access for a swipe
 * handler, which must read the item with get before calling removeAt. Taps are forwarded to the
 * Listener passed to the constructor.
 */
package com.demo.demonews.ui.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.NotificationDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.VH> {

    public interface Listener {
        void onOpenNews(int newsId);
        void onOpenChat(int userId);
    }

    private final List<NotificationDto> items = new ArrayList<>();
    private final Listener listener;

    public NotificationsAdapter(Listener l) {
        this.listener = l;
    }

    // Заменить весь список
    public void submit(NotificationDto[] arr) {
        items.clear();
        if (arr != null) items.addAll(Arrays.asList(arr));
        notifyDataSetChanged();
    }

    // Нужен для onSwiped()
    public NotificationDto get(int position) {
        // Returns null for any position outside the list, for example -1, which RecyclerView
        // reports when a holder is no longer bound to an item.
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    // Нужен для onSwiped()
    public void removeAt(int position) {
        // Out-of-range positions are ignored, so no removal animation is requested for them.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        // Rows are recycled, so every branch below must set both texts and the click listener, or
        // a reused view would keep the previous item's content.
        NotificationDto n = items.get(pos);

        if ("news".equals(n.type)) {
            h.title.setText("Новая новость: " + (n.title != null ? n.title : ""));
            h.sub.setText(n.date != null ? n.date : "");
            // The lambda captures this row's DTO, so a tap always sends the id that was bound
            // here.
            h.itemView.setOnClickListener(v -> listener.onOpenNews(n.id));
        } else if ("message".equals(n.type)) {
            h.title.setText("Новое сообщение от: " + (n.from_user_name != null ? n.from_user_name : ""));
            h.sub.setText("Непрочитано: " + n.unread_count);
            h.itemView.setOnClickListener(v -> listener.onOpenChat(n.from_user_id));
        } else {
            h.title.setText("Уведомление");
            h.sub.setText("");
            // Clearing the listener stops a recycled row that once showed a news or message item
            // from still opening it.
            h.itemView.setOnClickListener(null);
        }
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView title, sub;
        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.nt_title);
            sub   = v.findViewById(R.id.nt_sub);
        }
    }
}
