/*
 * Shows a list of picture URLs as cropped tiles, loading each one with Glide into the row's
 * ImageView. submit copies the URLs into the adapter's own list and redraws every row. Each bind
 * normalizes the URL through HtmlUtils before loading it.
 */
package com.demo.demonews.ui.post.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.demo.demonews.R;
import com.demo.demonews.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The post's pictures as a grid of cropped tiles (item_image).
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.VH> {

    private final List<String> items = new ArrayList<>();

    /**
     * Replaces all pictures. A null array leaves the grid empty.
     */
    public void submit(String[] urls) {
        items.clear();
        if (urls != null) for (String u : urls) items.add(u);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        // Calling into on a recycled view replaces any load still pending for it. The placeholder
        // shows while loading and again if the load fails or the URL is unusable.
        Glide.with(h.img)
                .load(HtmlUtils.normalizeUrl(items.get(pos)))
                .centerCrop()
                .placeholder(R.drawable.news_placeholder)
                .error(R.drawable.news_placeholder)
                .into(h.img);
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView img;

        VH(@NonNull View v) {
            super(v);
            img = v.findViewById(R.id.img);
        }
    }
}
