/*
 * Gives access to the app's display name and to string resources looked up by name, with the text
 * CLIENT in them replaced by that name. The context, package name and app name are static and are
 * set once when the single instance is built, so getStringResource depends on getInstance having
 * run first.
 */
package com.valvivo.geolocation.app.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.valvivo.geolocation.app.settings.PreferenceStore;

public class AppInfo {
    private static AppInfo instance = null;
    private static Context context = null;
    /**
     * If method was unable to read application name from a manifest file it would use this as default value.
     */
    private final static String DEFAULT_APP_NAME = "Heating Control";

    private static String packageName;
    private static String appName;

    private AppInfo(Context context) {
        AppInfo.context = context;
        packageName = PreferenceStore.getInstance(context).getPackageName();
        appName = getAppName();
    }

    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }


    /**
     * A zero labelRes means the label was given as literal text, so nonLocalizedLabel is used. Any
     * exception falls back to DEFAULT_APP_NAME.
     */
    public String getAppName()
    {
        try
        {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }
        catch (Exception e)
        {
            return DEFAULT_APP_NAME;
        }
    }

    public String getStringResource(String key) {
        Resources res = context.getResources();

        // getIdentifier returns 0 for an unknown key, and getString then throws
        // Resources.NotFoundException.
        int id = res.getIdentifier(key, "string", packageName);

        String text = context.getString(id);

        return text.replace("CLIENT", appName);
    }

}
