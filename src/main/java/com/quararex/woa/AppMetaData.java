/*
 * Reads one entry of the application's manifest meta-data by key and returns it as text, or null.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppMetaData
{

    public AppMetaData()
    {
    }

    public static String getMetaData(Context context, String key)
    {
        String value = null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Without PackageManager.GET_META_DATA metaData is null. A missing key,
            // absent meta-data or any other failure returns null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object result = applicationInfo.metaData.get(key);
            // Non-string values come back through toString, so an integer entry 12345 is returned
            // as "12345".
            if(result != null)
                value = result.toString();
        }
        catch(Exception e)
        {
            return value;
        }
        return value;
    }
}
