/*
 * Gives every screen one ActivityHelper, passes it the options menu and routes the home/up item to
 * an overridable hook. Panes open through methods that subclasses may redirect. Two static helpers
 * turn an intent into fragment arguments and back, so a fragment can be fed the same intent
 * whether it runs in its own activity or inside a multi-pane one.
 */
package com.quararex.in.maiku.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A base activity that defers common functionality across app activities to an
 * {@link ActivityHelper}. Panes are opened through {@link #openActivityOrFragment(Intent)}, which
 * here starts the activity; multi-pane subclasses show a fragment instead.
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Made with the activity, so it is there before any subclass's onCreate body runs.
     */
    final ActivityHelper mActivityHelper = new ActivityHelper(this);

    /**
     * Key of the intent's data Uri among the fragment arguments; the extras sit beside it.
     */
    private static final String ARGUMENT_URI = "_uri";

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hands the menu to the helper before the default handling, so refresh-state calls can
        // reach the menu's items from then on.
        mActivityHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action bar's home/up item goes to {@link #goHomeListener()}.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its home/up item; returning true marks
        // it handled, so no fragment receives it.
        if (item.getItemId() == android.R.id.home) {
            goHomeListener();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What home/up does; screens that have a way home override it.
     */
    public void goHomeListener() {
    }

    public void openActivityOrFragment(Intent intent) {
        // Single-pane behaviour; a multi-pane subclass overrides both open methods, so callers
        // stay unchanged.
        startActivity(intent);
    }

    public void openActivityOrFragmentForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Puts the intent's extras flat into a bundle, so fragments read them straight from their
     * arguments, and its data Uri under {@link #ARGUMENT_URI}.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        // A null data Uri is still stored under the key, as null.
        arguments.putParcelable(ARGUMENT_URI, intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The extras go in after the Uri, so an extra named _uri would replace it.
            arguments.putAll(extras);
        }
        return arguments;
    }

    /**
     * The reverse of {@link #intentToFragmentArguments(Intent)}: the Uri comes back as the data
     * and everything else as extras.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        // Null arguments give an empty intent with no data and no extras.
        if (arguments == null) {
            return intent;
        }
        intent.setData((Uri) arguments.getParcelable(ARGUMENT_URI));
        // putExtras copies the _uri entry too, so removeExtra follows to leave only the original
        // extras: arguments {_uri, noteId} come back as data plus the single extra noteId.
        intent.putExtras(arguments);
        intent.removeExtra(ARGUMENT_URI);
        return intent;
    }
}
