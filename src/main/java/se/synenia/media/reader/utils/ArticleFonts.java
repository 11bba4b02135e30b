/*
 * Loads article Typefaces by index from a resource array of font ids, using either the stored font
 * preference or an index the caller gives. Each lookup obtains the typed array through the
 * application context, reads the resource id at the index, and loads the font with
 * ResourcesCompat.getFont. A Resources.NotFoundException is logged and turned into a null result,
 * so callers must handle null. Display names come from a separate string array.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

import androidx.core.content.res.ResourcesCompat;

public class ArticleFonts {

    private static final String TAG = "ArticleFonts";

    public static Typeface getCurrentTypeface() {
        TypedArray displayIds = getFontFamilyIds();
        // getResourceId returns the default 0 when the index has no resource, and 0 is never a
        // valid resource id.
        int currentId = displayIds.getResourceId(Preferences.getFontIndex(), 0);
        Typeface tf;
        try {
            tf = ResourcesCompat.getFont(SyneniaReaderApplication.getContext(), currentId);
        }
        catch(Resources.NotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            tf = null;
        }

        return tf;
    }

    /**
     * Same lookup as the preference-based version, with the same null result when the font is not
     * found.
     */
    public static Typeface getCurrentTypeface(int fontIndex) {
        TypedArray displayIds = getFontFamilyIds();
        // The fontIndex argument is used instead of the stored preference index.
        int currentId = displayIds.getResourceId(fontIndex, 0);
        Typeface tf;
        try {
            tf = ResourcesCompat.getFont(SyneniaReaderApplication.getContext(), currentId);
        }
        catch(Resources.NotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            tf = null;
        }

        return tf;
    }

    private static TypedArray getFontFamilyIds() {
        Context cx = SyneniaReaderApplication.getContext();
        TypedArray resIds = cx.getResources().obtainTypedArray(R.array.article_fonts_id);
        return resIds;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the resource array, so adding or removing
     * elements throws.
     */
    private static List<String> getFontFamilyNames() {
        Context cx = SyneniaReaderApplication.getContext();
        String[] displayNames = cx.getResources().getStringArray(R.array.article_fonts_display_name);
        return Arrays.asList(displayNames);
    }

    /**
     * Loads the article font at the given index, or returns null if it can't be found.
     */
    public static Typeface getTypeface(int index) {

        // Behaves the same as getCurrentTypeface(int): the resource id defaults to 0 for an index
        // without an entry, and a missing font is logged and gives null.
        TypedArray displayIds = getFontFamilyIds();
        Typeface tf;
        try {
            tf = ResourcesCompat.getFont(SyneniaReaderApplication.getContext(), displayIds.getResourceId(index, 0));
        }
        catch(Resources.NotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            tf = null;
        }

        return tf;
    }
}
