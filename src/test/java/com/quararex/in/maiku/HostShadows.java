/*
 * Robolectric shadows that let the platform's own code run where Robolectric behaves differently
 * from a device, for every test and for the start command. Shadows with empty bodies declare a
 * class without overriding any method, so calls reach the framework implementation. The others
 * override single methods: activity queries get the data's resolved MIME type, search info is read
 * from the manifest, and managed-dialog calls go to Activity's own code through the reflector
 * interface.
 */
package com.quararex.in.maiku;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Where Robolectric, the app's host, does less than Android, for every test and the start
 * (named in robolectric.properties).
 */
public final class HostShadows {

    private HostShadows() {
    }

    /**
     * Android asks the content provider for the MIME type of an intent's content: data before it
     * matches the manifest's intent filters; Robolectric's package manager leaves that out.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class TypeResolvingPackageManager extends ShadowApplicationPackageManager {

	@Override
	@Implementation
	protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
	    // The copy is changed so the caller's intent keeps its original type.
	    Intent typed = new Intent(intent);
	    // resolveTypeIfNeeded keeps an explicit type and otherwise asks the content resolver.
	    // setDataAndType is used because setType alone would clear the data.
	    typed.setDataAndType(intent.getData(),
		    intent.resolveTypeIfNeeded(RuntimeEnvironment.getApplication().getContentResolver()));
	    return super.queryIntentActivities(typed, flags);
	}
    }

    /**
     * Android's own TabHost, in place of Robolectric's stand-in that builds no tab views and finds
     * its TabWidget only through an activity.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Android's own AsyncQueryHandler, whose results arrive later on the main thread, in place of
     * Robolectric's stand-in that answers inside startQuery.
     */
    @Implements(AsyncQueryHandler.class)
    public static class RealAsyncQueryHandler {
    }

    /** Android's own TabSpec, which RealTabHost adds. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Android's search service gives an activity the searchable that its default_searchable
     * meta-data names; Robolectric's gives none, so its search dialog never opens.
     */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager extends ShadowSearchManager {

	@Override
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName componentName) {
	    // Both lookups use the Robolectric application's package manager, so both components must
	    // be declared in its manifest.
	    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
	    try {
		String name = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
			.getString("android.app.default_searchable");
		// createRelative expands a name that starts with a dot within the package, e.g. ".Search"
		// in package p gives p.Search.
		ComponentName searchable = ComponentName.createRelative(componentName.getPackageName(), name);
		return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(),
			pm.getActivityInfo(searchable, PackageManager.GET_META_DATA), 0);
	    } catch (PackageManager.NameNotFoundException e) {
		// If either lookup fails, the result is null and the activity has no searchable.
		return null;
	    }
	}
    }

    /**
     * Android's own managed dialogs, built by onCreateDialog(int, Bundle) and prepared by
     * onPrepareDialog on every showing, in place of Robolectric's that ask onCreateDialog(int)
     * and prepare a dialog only once.
     */
    @Implements(Activity.class)
    public static class RealManagedDialogs extends ShadowActivity {

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
	    // The @Direct method calls Activity's own showDialog rather than this shadow, so the call
	    // does not loop back here.
	    return Reflector.reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
	    Reflector.reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
	    Reflector.reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
	@Direct
	boolean showDialog(int id, Bundle args);

	@Direct
	void dismissDialog(int id);

	@Direct
	void removeDialog(int id);
    }
}
