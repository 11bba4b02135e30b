/*
 * Offers the app's font families. Each family builds a map from FontWeight to Typeface on its
 * first getTypeface call and reuses that map afterwards. Most weights are loaded from bundled
 * asset files, while ROBOTO uses the system sans-serif typeface for every weight except semibold.
 * The static app field holds the family that getApp returns; it starts as LATO and can be
 * reassigned.
 */
package se.synenia.media.reader.model;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public enum Font {

    BASKERVILLE,
    LATO,
    OPENSANS,
    ROBOTO,
    ;

    public static Font app = Font.LATO;

    /**
     * A cache kept on each constant. Because each enum constant is a single instance, every caller
     * shares it for the life of the class.
     */
    private Map<FontWeight, Typeface> typeFaceMap = null;

    public static Font getApp() {
        return app;
    }

    /**
     * The context is used only on the first call, to reach the assets; later calls answer from the
     * cache whatever context is passed.
     */
    public Typeface getTypeface(Context context, FontWeight fontWeigt) {

        // Populate our local map lazily on first use
        if( typeFaceMap != null ) return typeFaceMap.get(fontWeigt);

        typeFaceMap = new HashMap<FontWeight, Typeface>();

        if( this == Font.LATO ) {
            typeFaceMap.put(FontWeight.BOLD,       Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf"));
            typeFaceMap.put(FontWeight.SEMIBOLD,   Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Semibold.ttf"));
            typeFaceMap.put(FontWeight.ITALIC,     Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.ttf"));
            typeFaceMap.put(FontWeight.BOLD_ITALIC,Typeface.createFromAsset(context.getAssets(), "fonts/Lato-BoldItalic.ttf"));
            typeFaceMap.put(FontWeight.REGULAR,    Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf"));
        }
        else if( this == Font.BASKERVILLE ) {
            // Semibold and bold italic reuse the bold file, so these three weights look alike for
            // this family.
            typeFaceMap.put(FontWeight.BOLD,       Typeface.createFromAsset(context.getAssets(), "fonts/LibreBaskerville-Bold.ttf"));
            typeFaceMap.put(FontWeight.SEMIBOLD,   Typeface.createFromAsset(context.getAssets(), "fonts/LibreBaskerville-Bold.ttf"));
            typeFaceMap.put(FontWeight.ITALIC,     Typeface.createFromAsset(context.getAssets(), "fonts/LibreBaskerville-Italic.ttf"));
            typeFaceMap.put(FontWeight.BOLD_ITALIC,Typeface.createFromAsset(context.getAssets(), "fonts/LibreBaskerville-Bold.ttf"));
            typeFaceMap.put(FontWeight.REGULAR,    Typeface.createFromAsset(context.getAssets(), "fonts/LibreBaskerville-Regular.ttf"));
        }
        else if( this == Font.OPENSANS ) {
            typeFaceMap.put(FontWeight.BOLD,       Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
            typeFaceMap.put(FontWeight.SEMIBOLD,   Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
            typeFaceMap.put(FontWeight.ITALIC,     Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf"));
            typeFaceMap.put(FontWeight.BOLD_ITALIC,Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-BoldItalic.ttf"));
            typeFaceMap.put(FontWeight.REGULAR,    Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        }
        else if( this == Font.ROBOTO ) {
            // Only SEMIBOLD comes from an asset; the other weights are derived from the system
            // sans-serif typeface.
            typeFaceMap.put(FontWeight.BOLD,       Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            typeFaceMap.put(FontWeight.SEMIBOLD,   Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
            typeFaceMap.put(FontWeight.ITALIC,     Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            typeFaceMap.put(FontWeight.BOLD_ITALIC,Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
            typeFaceMap.put(FontWeight.REGULAR,    Typeface.SANS_SERIF);
        }

        // Would return null for a weight missing from the map, but each branch above fills all
        // five weights.
        return typeFaceMap.get(fontWeigt);
    }
}
