package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import se.synenia.media.reader.imageloader.GlideMediaLoaderModule;

/**
 * What Glide's annotation processor (com.github.bumptech.glide:compiler) makes from the app's
 * AppGlideModule. Glide looks this class up by name as it starts; without it the loader that
 * GlideMediaLoaderModule registers for IssueMediaThumbnail is never added.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideMediaLoaderModule appGlideModule;

    /**
     * Glide creates this class by reflection through a constructor taking a Context, so the
     * signature must stay even though the argument is not used.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideMediaLoaderModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The app module decides whether Glide also reads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module class found by manifest parsing is skipped.
        return Collections.emptySet();
    }
}
