/*
 * Shows news categories as swipeable tabs, with one post list page per category. View references
 * are captured in onCreateView. onViewCreated then subscribes to MainViewModel and asks it to load
 * categories. Each category array that arrives replaces the pager adapter and rebinds the tabs to
 * it, and error strings appear as toasts.
 */
package com.demo.demonews.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.demo.demonews.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MainFragment extends Fragment {

    private MainViewModel vm;
    private TabLayout tabs;
    private ViewPager2 pager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        tabs = v.findViewById(R.id.tab_categories);
        pager = v.findViewById(R.id.pager_posts);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vm = new ViewModelProvider(this).get(MainViewModel.class);
        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and a
        // new view subscribes again. A null array is ignored.
        vm.categories().observe(getViewLifecycleOwner(), categories -> {
            if (categories == null) return;
            MainPagerAdapter adapter = new MainPagerAdapter(this, categories);
            pager.setAdapter(adapter);
            // Tab titles come from the same array the adapter was built from, so tab i and page i
            // name the same category.
            new TabLayoutMediator(tabs, pager, (tab, position) ->
                    tab.setText(categories[position].name)
            ).attach();
        });
        vm.error().observe(getViewLifecycleOwner(), err -> {
            if (err != null && !err.isEmpty()) {
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
            }
        });
        // Runs after both observers are registered, on every view creation.
        vm.loadCategories();
    }
}
