/*
 * Registers a loader factory with the image loader so that IssueMediaThumbnail models can be
 * opened as InputStreams.
 */
package se.synenia.media.reader.imageloader;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.InputStream;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

@SuppressWarnings("unused")
public class GlideMediaLoaderModule extends AppGlideModule {

	@Override
	public void registerComponents(@NonNull Context context,
								   @NonNull Glide glide,
								   @NonNull Registry registry) {

		// Because this is a prepend, the factory is tried before any loaders already registered
		// for the same model and data pair.
		registry.prepend(IssueMediaThumbnail.class,
				InputStream.class,
				new MediaLoaderFactory()
		);
	}

}
