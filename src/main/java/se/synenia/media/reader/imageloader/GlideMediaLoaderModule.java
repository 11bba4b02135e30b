package se.synenia.media.reader.imageloader;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.InputStream;

import unnamed.cx;
import unnamed.lp;
import unnamed.qp;

/**
 * Registers no request options; only adds a loader to the registry.
 */
@SuppressWarnings("unused")
public class GlideMediaLoaderModule extends cx {

	@Override
	public void registerComponents(@NonNull Context context,
								   @NonNull lp glide,
								   @NonNull qp registry) {

		// Requests whose model is an IssueMediaThumbnail are read as an InputStream through a new
		// MediaLoaderFactory.
		registry.o(IssueMediaThumbnail.class,
				InputStream.class,
				new MediaLoaderFactory()
		);
	}

}
