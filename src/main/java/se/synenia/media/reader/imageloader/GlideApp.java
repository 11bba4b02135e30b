package se.synenia.media.reader.imageloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import unnamed.lp;
import unnamed.mp;

/**
 * Static entry points of the image loading API. Each method delegates to the
 * image loader and re-types request managers as {@link GlideRequests}.
 */
final public class GlideApp {

    /**
     * Private so the class is used only through its static methods and never instantiated.
     */
    private GlideApp() {
    }

    /**
     * Returns the shared loader instance for this context; every other entry point here goes
     * through the same class.
     */
    @NonNull
    public static lp get(@NonNull Context context) {
        return lp.d(context);
    }

    /**
     * Nullable: callers must handle a missing cache directory.
     */
    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context) {
        return lp.k(context);
    }

    /**
     * Same as the single-argument form, but names the cache directory to look up.
     */
    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context,
                                        @NonNull String cacheName) {
        return lp.l(context, cacheName);
    }

    /**
     * Pass the builder before the first call to get or with so it shapes the instance they return.
     */
    @SuppressLint("VisibleForTests")
    public static void init(@NonNull Context context,
                            @NonNull mp builder) {
        lp.p(context, builder);
    }

    /**
     * Takes an already built instance instead of a builder.
     */
    @SuppressLint("VisibleForTests")
    @Deprecated
    public static void init(@NonNull lp glide) {
        lp.q(glide);
    }

    /**
     * Releases the shared instance; a later get or with sees whatever instance exists after that.
     */
    @SuppressLint("VisibleForTests")
    public static void tearDown() {
        lp.v();
    }

    /**
     * Each with overload casts the returned request manager to GlideRequests, so a manager of
     * another type causes a ClassCastException here.
     */
    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) lp.z(activity);
    }

    /**
     * Kept for the platform Fragment type; the androidx overload below takes the androidx
     * Fragment.
     */
    @NonNull
    @Deprecated
    public static GlideRequests with(@NonNull Fragment fragment) {
        return (GlideRequests) lp.A(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) lp.B(context);
    }

    /**
     * Takes a View rather than an Activity or Fragment.
     */
    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) lp.C(view);
    }

    @NonNull
    public static GlideRequests with(
            @NonNull androidx.fragment.app.Fragment fragment) {
        return (GlideRequests) lp.D(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) lp.E(activity);
    }
}
