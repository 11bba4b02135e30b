/*
 * Color helpers for packed ARGB ints: blending, darkening, alpha replacement, resolving theme
 * attributes and parsing CSS-style rgb()/rgba() strings. Every method is static and works only on
 * its arguments, apart from the theme lookup, which reads the Context's theme.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public class ColorUtils {

    /**
     * Mixes the two colors per channel in gamma space, weighting the first color by alpha1d, then
     * converts back. It then finds which plain linear weight would give that same channel value
     * and averages that weight over red, green and blue. Alpha channels are ignored.
     */
    public static float calculateGammaCorrectAlpha(int inColor1, int inColor2, double alpha1d, double gamma) {
        double r1 = (double) Color.red(inColor1) / 255.0d; // Convert channels to doubles in range 0..1.
        double g1 = (double) Color.green(inColor1) / 255.0d;
        double b1 = (double) Color.blue(inColor1) / 255.0d;
        double r2 = (double) Color.red(inColor2) / 255.0d;
        double g2 = (double) Color.green(inColor2) / 255.0d;
        double b2 = (double) Color.blue(inColor2) / 255.0d;

        double alpha2d = 1.0d - alpha1d;
        double oneOverGamma = 1.0d / gamma;
        double alphaR = Math.pow(Math.pow(r1, gamma) * alpha1d + Math.pow(r2, gamma) * alpha2d, oneOverGamma);
        double alphaG = Math.pow(Math.pow(g1, gamma) * alpha1d + Math.pow(g2, gamma) * alpha2d, oneOverGamma);
        double alphaB = Math.pow(Math.pow(b1, gamma) * alpha1d + Math.pow(b2, gamma) * alpha2d, oneOverGamma);

        double alphaRR = (alphaR - r2) / (r1 - r2);
        double alphaGG = (alphaG - g2) / (g1 - g2);
        double alphaBB = (alphaB - b2) / (b1 - b2);

        return (float) ((alphaRR + alphaGG + alphaBB) / 3.0);
    }

    /**
     * <p>Darken a color by a certain factor.</p>
     * <p>E.g. darken(color, 0.1) makes the color 10% darker.</p>
     */
    public static int darken(int inputColor, double factor) {
        int r = Color.red(inputColor);
        int g = Color.green(inputColor);
        int b = Color.blue(inputColor);
        r = darkenColor(r, factor);
        g = darkenColor(g, factor);
        b = darkenColor(b, factor);

        return Color.argb(Color.alpha(inputColor), r, g, b);
    }

    private static int darkenColor(int inputColor, double factor) {
        // Scales the channel by 1 - factor without going below 0. Example: 200 with factor 0.1
        // gives 180.
        int result = (int) Math.max(inputColor - inputColor * factor, 0);
        return result;
    }

    public static int getThemeColor(Context context, int attr) {
        // Follows a color resource reference if the attribute points to one.
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, true);
        if (tv.resourceId != 0) {
            return ContextCompat.getColor(context, tv.resourceId);
        } else {
            return tv.data;
        }
    }


    public static int lerp(int inColor1, int inColor2, float alpha) {
        // The weight is in 1/256 steps. Example: alpha 0.25 gives 64 for the second color and 192
        // for the first. Alpha 1 gives 256 and 0, so the second color comes out unchanged.
        int thiscolor = (int) (alpha * 256f);
        int thatcolor = 256 - thiscolor;
        int a = (thatcolor * Color.alpha(inColor1) + thiscolor * Color.alpha(inColor2)) >> 8;
        int r = (thatcolor * Color.red(inColor1) + thiscolor * Color.red(inColor2)) >> 8;
        int g = (thatcolor * Color.green(inColor1) + thiscolor * Color.green(inColor2)) >> 8;
        int b = (thatcolor * Color.blue(inColor1) + thiscolor * Color.blue(inColor2)) >> 8;
        return Color.argb(a, r, g, b);
    }

    public static int parseColor(String colorStr, int defaultColor) {
        if (colorStr == null || colorStr.isEmpty()) {
            return defaultColor;
        }

        // Needs an opening parenthesis and a closing one after it; the text before '(' names the
        // format.
        int start = colorStr.indexOf('(');
        int end = colorStr.indexOf(')');
        if (start < 0 || end < start) {
            return defaultColor;
        }
        String type = colorStr.substring(0, start);

        // Components may be separated by commas, spaces or both; the empty tokens this produces
        // are dropped below.
        String[] cmp = colorStr.substring(start + 1,  end).split(",|\\s");

        List<String> cmpSplit = new ArrayList<String>(4);
        for (String token : cmp) {
            if (!token.isEmpty()) {
                cmpSplit.add(token);
            }
        }

        if (type.equals("rgb") || type.equals("rgba")) {
            if (cmpSplit.size() == 3 || cmpSplit.size() == 4) {
                final int r = Integer.valueOf(cmpSplit.get(0));
                final int g = Integer.valueOf(cmpSplit.get(1));
                final int b = Integer.valueOf(cmpSplit.get(2));
                int alpha = 255;
                if (cmpSplit.size() == 4) {
                    // The fourth component is a fraction from 0 to 1. Example: "rgba(255, 0, 0,
                    // 0.5)" gives alpha 127, since 127.5 is truncated. A non-numeric component
                    // throws NumberFormatException, which is not caught here.
                    alpha = (int) (255.0 * (Double.valueOf(cmpSplit.get(3))));
                }
                return Color.argb(alpha, r, g, b);
            }
        }

        return defaultColor;
    }

    public static int setAlpha(int inColor, float alpha) {
        return setAlpha(inColor, (int) (alpha * 255f));
    }

    /**
     * Keeps the RGB bits and replaces the top byte with alpha.
     */
    public static int setAlpha(int argb, int alpha) {
        return (argb & 0xffffff) | (alpha << 24);
    }
}
