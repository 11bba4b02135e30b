package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * A phone-sized screen: the smallest width is below 600 dp.
     */
    public static boolean deviceHasSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * Returns the package of a browser that supports Custom Tabs, preferring the default browser,
     * or null when there is none.
     */
    public static String getCustomTabsPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        ResolveInfo defaultViewHandler = packageManager.resolveActivity(viewIntent, 0);
        String defaultPackage = null;
        if (defaultViewHandler != null && defaultViewHandler.activityInfo != null) {
            defaultPackage = defaultViewHandler.activityInfo.packageName;
        }

        List<String> customTabsPackages = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info.activityInfo.packageName);
            }
        }

        if (customTabsPackages.isEmpty()) {
            return null;
        }
        if (defaultPackage != null && customTabsPackages.contains(defaultPackage)) {
            return defaultPackage;
        }
        return customTabsPackages.get(0);
    }
}
