package com.quararex.in.maiku.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quararex.in.maiku.ui.phone.NoteDetailActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Base activity whose subclasses can show activities that are about to be
 * launched as fragments inside their own panes instead.
 */
public abstract class BaseMultiPaneActivity extends BaseActivity {
    /**
     * Kept so that opening another note reloads this fragment instead of replacing it.
     */
    private NoteViewFragment noteDetailFragment;

    @Override
    public void openActivityOrFragment(Intent intent) {
        // Only the first matching activity is looked at; it is opened as a
        // fragment if a subclass substitutes one for it.
        final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        Iterator<ResolveInfo> iterator = matches.iterator();
        // An empty match list falls through to the base class.
        if (iterator.hasNext()) {
            ResolveInfo info = iterator.next();
            final FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(
                    info.activityInfo.name);
            // If there is a match but no substitute, nothing is opened here.
            if (fri != null) {
                final Bundle args = intentToFragmentArguments(intent);
                // Use reflection to construct the new Fragment. Verbose, but
                // hides the
                // details of creating and setting arguments for the new
                // Fragment.
                try {
                    final FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = null;
                    if (info.activityInfo.name.equals(NoteDetailActivity.class.getName())) {
                        // A new fragment is made when none exists yet or the kept one is no longer
                        // attached.
                        if (noteDetailFragment == null || noteDetailFragment.getActivity() == null) {
                            // newInstance needs a public no-argument constructor. Failures are
                            // rethrown below as IllegalStateException.
                            fragment = (Fragment) fri.getFragmentClass().newInstance();
                            fragment.setArguments(args);
                            // This assumes the substitute for NoteDetailActivity is a
                            // NoteViewFragment.
                            noteDetailFragment = (NoteViewFragment) fragment;
                        } else {
                            // Reloading in place skips the transaction. The fade runs 150 ms out
                            // and 150 ms back, since one repeat in REVERSE mode plays it twice.
                            noteDetailFragment.reload(intent);
                            if (noteDetailFragment.getView() != null) {
                                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(
                                        noteDetailFragment.getView(), "alpha", 1.0f, 0.0f);
                                alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                                alphaAnimator.setRepeatCount(1);
                                alphaAnimator.setDuration(150L);
                                alphaAnimator.start();
                            }
                            return;
                        }
                    } else {
                        fragment = (Fragment) fri.getFragmentClass().newInstance();
                        fragment.setArguments(args);
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(fri.getContainerId(), fragment, fri.getFragmentTag());
                    // The hook runs after replace and before commit, so it can still add to the
                    // transaction.
                    onBeforeCommitReplaceFragment(fm, ft, fragment);
                    // commit() throws IllegalStateException if called after the activity has saved
                    // its state.
                    ft.commit();
                } catch (InstantiationException e) {
                    throw new IllegalStateException("Error creating new fragment.", e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Error creating new fragment.", e);
                }
            }
        } else {
            // No matching activity, so leave the launch to the base class
            super.openActivityOrFragment(intent);
        }
    }

    /**
     * requestCode is only used when falling back to the base class. A substituted fragment returns
     * no result.
     */
    @Override
    public void openActivityOrFragmentForResult(Intent intent, int requestCode) {
        final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        Iterator<ResolveInfo> iterator = matches.iterator();
        if (iterator.hasNext()) {
            ResolveInfo info = iterator.next();
            final FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(
                    info.activityInfo.name);
            if (fri != null) {
                final Bundle args = intentToFragmentArguments(intent);
                // Use reflection to construct the new Fragment. Verbose, but
                // hides the
                // details of creating and setting arguments for the new
                // Fragment.
                final FragmentManager fm = getSupportFragmentManager();
                try {
                    // A new fragment is always created here, even for NoteDetailActivity, and
                    // noteDetailFragment is not updated.
                    Fragment fragment = (Fragment) fri.getFragmentClass().newInstance();
                    fragment.setArguments(args);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(fri.getContainerId(), fragment, fri.getFragmentTag());
                    onBeforeCommitReplaceFragment(fm, ft, fragment);
                    ft.commit();
                } catch (InstantiationException e) {
                    throw new IllegalStateException("Error creating new fragment.", e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Error creating new fragment.", e);
                }
            }
        } else {
            // No matching activity, so leave the launch to the base class
            super.openActivityOrFragmentForResult(intent, requestCode);
        }
    }

    /**
     * Subclasses should override this method to announce certain activities
     * should be launched as a fragment in the current container. This is
     * called when an activity is about to be
     * launched via {@link #openActivityOrFragment(Intent)} or
     * {@link #openActivityOrFragmentForResult(Intent, int)}.
     * <p>
     * If subclasses want a particular Intent to be intercepted, they should
     * return the appropriate {@link FragmentReplaceInfo} object. If not then
     * they should return null.
     */
    protected FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
        return null;
    }

    /**
     * Fragment class, tag and container id used in place of an activity
     * launch; returned from
     * {@link #onSubstituteFragmentForActivityLaunch(String)}.
     */
    public class FragmentReplaceInfo {
        private Class mFragmentClass;

        private String mFragmentTag;

        private int mContainerId;

        public FragmentReplaceInfo(Class fragmentClass, String fragmentTag, int containerId) {
            mFragmentClass = fragmentClass;
            mFragmentTag = fragmentTag;
            mContainerId = containerId;
        }

        public Class getFragmentClass() {
            return mFragmentClass;
        }

        public String getFragmentTag() {
            return mFragmentTag;
        }

        public int getContainerId() {
            return mContainerId;
        }
    }

    /**
     * Subclasses can override this method to do some additional work right
     * before replacing the fragment
     * (before {@link FragmentTransaction#commit()} is called).
     */
    protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft,
            Fragment fragment) {
    }
}
