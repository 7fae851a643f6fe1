/*
 * Wraps the host activity's framework action bar and options menu for the screens. The activity
 * passes its menu in from onCreateOptionsMenu, after which the refresh item can be toggled; the
 * other calls set the title, colour or up arrow, or open search. getActionBar is called fresh each
 * time, so the helper keeps no action bar reference.
 */
package com.quararex.in.maiku.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quararex.in.maiku.R;

/**
 * Action bar chores shared by the activities, on the framework action bar of the Holo theme.
 */
public class ActivityHelper {
    private final Activity mActivity;

    /**
     * The activity's options menu, kept so the refresh item can be found; null until the menu is
     * created.
     */
    private Menu mOptionsMenu;

    public ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreateOptionsMenu(Menu menu) {
        // Only a reference is kept, so items added to this menu later are still found by later
        // lookups.
        mOptionsMenu = menu;
    }

    /**
     * A top-level screen: no up arrow.
     */
    public void setupHomeActivity() {
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Adds the up arrow. Only that flag changes, so display options set before (such as a custom
     * view) stay.
     */
    public void setupSubActivity() {
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A color of 0 keeps the theme's background.
     */
    public void setupActionBar(CharSequence title, int color) {
        // Title and colour are set independently. A colour of 0 leaves whatever background was set
        // before, not only the theme's.
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setTitle(title);
        if (color != 0) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public void setActionBarTitle(CharSequence title) {
        mActivity.getActionBar().setTitle(title);
    }

    /**
     * While refreshing, the refresh item shows a spinning progress view in place of its icon.
     */
    public void setRefreshActionButtonCompatState(boolean refreshing) {
        // A call made before the menu exists is dropped, not remembered, so the item shows its
        // usual icon when the menu appears.
        if (mOptionsMenu == null) {
            return;
        }
        // The menu must hold an item with id menu_refresh; the item is looked up again on every
        // call.
        MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
        if (refreshing) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            // Clearing the action view puts the item's own icon back.
            refreshItem.setActionView(null);
        }
    }

    /**
     * Opens the system search UI, which hands the query to the activity's default searchable.
     */
    public void goSearch() {
        // No initial query and no preselection are passed. The empty bundle adds no app data, and
        // false for global search keeps the query within this app's searchable.
        mActivity.startSearch(null, false, Bundle.EMPTY, false);
    }
}
