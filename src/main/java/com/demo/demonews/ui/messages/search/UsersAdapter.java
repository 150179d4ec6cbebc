/*
 * Lists user search results. submit replaces all rows. Each row shows the display name (fullname,
 * else name), the name on a second line and the avatar, and a tap passes that user to the
 * Listener.
 */
package com.demo.demonews.ui.messages.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.VH> {

    public interface Listener { void onPick(UserDto u); }

    private final List<UserDto> items = new ArrayList<>();
    private final Listener listener;

    public UsersAdapter(Listener l) { this.listener = l; }

    /**
     * Replaces every row and redraws all of them; a null array empties the list, and elements are
     * added as given.
     */
    public void submit(UserDto[] arr) {
        items.clear();
        if (arr != null) for (UserDto u : arr) items.add(u);
        notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_search, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        UserDto u = items.get(pos);
        String n = (u.fullname != null && !u.fullname.isEmpty()) ? u.fullname : u.name;
        h.name.setText(n);
        // The second line always shows name, so when fullname is null or empty both lines show the
        // same text.
        h.sub.setText(u.name);
        AvatarLoader.load(h.avatar, u.foto);
        // With a null listener a tap does nothing.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onPick(u); });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar; TextView name, sub;
        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name   = v.findViewById(R.id.name);
            sub    = v.findViewById(R.id.sub);
        }
    }
}
