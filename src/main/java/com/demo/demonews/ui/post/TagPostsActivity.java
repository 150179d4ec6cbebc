/*
 * Shows the post feed filtered by one tag under a toolbar titled with that tag, and finishes when
 * the toolbar's up arrow is pressed.
 */
package com.demo.demonews.ui.post;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.demo.demonews.R;

/**
 * Новостная лента с фильтром по тэгу
 * Extras:
 *  - EXTRA_TAG (String)
 */
public class TagPostsActivity extends AppCompatActivity {
    public static final String EXTRA_TAG = "tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_posts);

        String tag = getIntent().getStringExtra(EXTRA_TAG);
        // A missing extra becomes an empty string, which the view model turns into no tag filter.
        if (tag == null) tag = "";

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Тег: " + tag);
        }
        tb.setNavigationOnClickListener(v -> finish());

        // After recreation the fragment manager restores the existing fragment, so adding it only
        // on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            Fragment f = PostListFragment.newInstanceTag(tag);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, f)
                    .commit();
        }
    }
}
