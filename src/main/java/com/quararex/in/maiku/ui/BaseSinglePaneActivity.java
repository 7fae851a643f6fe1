package com.quararex.in.maiku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A base activity that defers common functionality across app activity's to a
 * {@link ActivityHelper}. This class is meant for a single pane. The fragment
 * for the pane is specified in {@link #onCreatePane()}, and its arguments are
 * supplied by the intent that started this activity, meaning that the intent
 * used to start this activity can specify arguments that the pane recognizes.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {
    private Fragment mFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setupActionBar(getTitle(), 0);
        // A title passed in the intent's EXTRA_TITLE replaces the activity's own title in the
        // action bar.
        CharSequence t = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        getActivityHelper().setActionBarTitle(t == null ? getTitle() : t);

        // The pane is created only on a fresh start; after a restore this block is skipped, so
        // mFragment stays null.
        if (savedInstanceState == null) {
            // Create the pane and hand it the intent's arguments.
            mFragment = onCreatePane();
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        }
    }

    /**
     * Create a pane for this activity.
     */
    protected abstract Fragment onCreatePane();
}
