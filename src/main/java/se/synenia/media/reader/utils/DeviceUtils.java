package se.synenia.media.reader.utils;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {
    /**
     * A phone-sized screen: the smallest width is below 600 dp.
     */
    public static boolean deviceHasSmallScreen(Context context) {
        // Uses the smallest width, so the answer stays the same when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * Returns the package of a browser that supports Custom Tabs, preferring the default browser,
     * or null when there is none.
     */
    public static String getCustomTabsPackages(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
