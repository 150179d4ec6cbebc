/*
 * Turns a category array into pager pages. Each position gets a PostListFragment for that
 * category's id, and the hosting fragment owns the pages.
 */
package com.demo.demonews.ui.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.demo.demonews.data.net.dto.CategoryDto;
import com.demo.demonews.ui.post.PostListFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

    private final CategoryDto[] categories;

    public MainPagerAdapter(@NonNull Fragment fragment, CategoryDto[] categories) {
        super(fragment);
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        CategoryDto c = categories[position];
        return PostListFragment.newInstance(c.id);
    }

    @Override
    public int getItemCount() {
        // A null array gives zero pages, so no position is ever requested from createFragment.
        return categories == null ? 0 : categories.length;
    }
}
