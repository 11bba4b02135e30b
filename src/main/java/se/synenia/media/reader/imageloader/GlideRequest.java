/*
 * Wraps the image loader's request builder so that option setters, listeners, error and thumbnail
 * requests and every load overload return this subclass. This lets options, model and target be
 * chained in one expression without casts. Each override only casts the superclass result back to
 * GlideRequest. A request is built by choosing a model through load, adding options and then
 * handing it a target. getDownloadOnlyRequest derives a File-typed request from the current one.
 */
package se.synenia.media.reader.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;
import java.net.URL;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * A request builder whose option, listener, thumbnail and load methods
 * return GlideRequest so calls can be chained.
 */
@SuppressWarnings({"unused", "CheckResult"})
public class GlideRequest<TranscodeType>
		extends RequestBuilder<TranscodeType>
		implements Cloneable {

	/** Constructor. */
	public GlideRequest(Class<TranscodeType> transcodeClass,
						RequestBuilder<?> other) {
		// Copies the state of another builder into a new one that decodes to transcodeClass;
		// getDownloadOnlyRequest uses this to turn any request into a File request.
		super (transcodeClass, other);
	}

	/** Constructor. */
	public GlideRequest(@NonNull Glide glide,
						@NonNull RequestManager requestManager,
						@NonNull Class<TranscodeType> transcodeClass,
						@NonNull Context context) {
		// Starts an empty request bound to the given manager, whose lifecycle controls when the
		// request runs.
		super (glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<File> getDownloadOnlyRequest() {
		// Downloads the model into the disk cache and yields the cached File; the download-only
		// options, such as caching the source data at low priority, replace this request's options
		// where they overlap.
		return new GlideRequest<> (File.class, this).apply (DOWNLOAD_ONLY_OPTIONS);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?>
													 requestOptions) {
		// Options set in requestOptions override matching ones set earlier on this builder, so
		// order matters: centerCrop followed by apply(fitCenterTransform()) ends with fitCenter.
		return (GlideRequest<TranscodeType>) super.apply (requestOptions);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	transition(@NonNull TransitionOptions<?, ? super TranscodeType>
					   transitionOptions) {
		// Sets how the resource appears once loaded, such as a cross-fade; the transition must
		// accept TranscodeType.
		return (GlideRequest<TranscodeType>) super.transition
				(transitionOptions);
	}


	@NonNull
	@Override
	public GlideRequest<TranscodeType>
	clone() {
		// Returns a separate builder, so the copy can be given another model or target without
		// changing this one.
		return (GlideRequest<TranscodeType>) super.clone();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	sizeMultiplier(
			@FloatRange(from = 0.0, to = 1.0)
					float sizeMultiplier) {
		// The FloatRange annotation marks 0 to 1 as valid; 0.5 loads at half the target size.
		return (GlideRequest<TranscodeType>) super.sizeMultiplier
				(sizeMultiplier);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	useUnlimitedSourceGeneratorsPool(
			boolean flag) {
		return (GlideRequest<TranscodeType>) super
				.useUnlimitedSourceGeneratorsPool
						(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	useAnimationPool(
			boolean flag) {
		return (GlideRequest<TranscodeType>) super.useAnimationPool
				(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	onlyRetrieveFromCache(
			boolean flag) {
		// With true, the request fails rather than fetching from the source when nothing is
		// cached.
		return (GlideRequest<TranscodeType>) super
				.onlyRetrieveFromCache
						(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
		// Controls which forms of the resource (source data, decoded result, both or neither) are
		// written to and read from disk.
		return (GlideRequest<TranscodeType>) super
				.diskCacheStrategy
						(strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	priority(@NonNull Priority priority) {
		return (GlideRequest<TranscodeType>) super.priority (priority);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	placeholder(@Nullable Drawable drawable) {
		// Shown while the load runs; a null drawable means no placeholder.
		return (GlideRequest<TranscodeType>) super.placeholder (drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	placeholder(@DrawableRes int id) {
		return (GlideRequest<TranscodeType>) super.placeholder (id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	fallback(@Nullable Drawable drawable) {
		// Shown only when the model passed to load is null, before any fetch is attempted.
		return (GlideRequest<TranscodeType>) super.fallback (drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	fallback(@DrawableRes int id) {
		return (GlideRequest<TranscodeType>) super.fallback (id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	error(@Nullable Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.error (drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	error(@DrawableRes int id) {
		return (GlideRequest<TranscodeType>) super.error (id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	theme(@Nullable Resources.Theme theme) {
		return (GlideRequest<TranscodeType>) super.theme (theme);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	skipMemoryCache(boolean skip) {
		return (GlideRequest<TranscodeType>) super.skipMemoryCache (skip);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	override(int width) {
		// One value sets both dimensions, so override(100) equals override(100, 100).
		return (GlideRequest<TranscodeType>) super.override (width);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	override(int width, int height) {
		return (GlideRequest<TranscodeType>) super.override (width, height);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	signature(@NonNull Key key) {
		// The key is mixed into the cache key; changing it makes an unchanged model load again.
		return (GlideRequest<TranscodeType>) super.signature (key);
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideRequest<TranscodeType>
	set(@NonNull Option<Y> option, @NonNull Y y) {
		// The option's type Y ties the value to the option, so a value of the wrong type fails to
		// compile.
		return (GlideRequest<TranscodeType>) super.set (option, y);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	decode(@NonNull Class<?> resourceClass) {
		return (GlideRequest<TranscodeType>) super.decode (resourceClass);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	encodeFormat(@NonNull Bitmap.CompressFormat format) {
		return (GlideRequest<TranscodeType>) super.encodeFormat (format);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	encodeQuality(int quality) {
		return (GlideRequest<TranscodeType>) super.encodeQuality (quality);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	frame(long frameTimeMicros) {
		// frameTimeMicros picks a video frame; 1500000 selects the frame at one and a half
		// seconds.
		return (GlideRequest<TranscodeType>) super.frame (frameTimeMicros);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	downsample(@NonNull DownsampleStrategy strategy) {
		return (GlideRequest<TranscodeType>) super.downsample (strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	timeout(int timeoutMs) {
		return (GlideRequest<TranscodeType>) super.timeout (timeoutMs);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	optionalCenterCrop() {
		// Optional transforms are skipped for resource types they do not support, while the
		// non-optional forms make such loads fail.
		return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	centerCrop() {
		return (GlideRequest<TranscodeType>) super.centerCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	optionalCenterInside() {
		return (GlideRequest<TranscodeType>) super.optionalCenterInside();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	centerInside() {
		return (GlideRequest<TranscodeType>) super.centerInside();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	optionalFitCenter() {
		return (GlideRequest<TranscodeType>) super.optionalFitCenter();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	fitCenter() {
		return (GlideRequest<TranscodeType>) super.fitCenter();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	optionalCircleCrop() {
		return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	circleCrop() {
		// circleCrop crops to the largest centered square and masks it to a circle.
		return (GlideRequest<TranscodeType>) super.circleCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideRequest<TranscodeType>
	optionalTransform(
			@NonNull Class<Y> transcodeType,
			@NonNull Transformation<Y>
					transformation) {
		return (GlideRequest<TranscodeType>) super.optionalTransform
				(transcodeType, transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideRequest<TranscodeType>
	transform(
			@NonNull Class<Y> transcodeType,
			@NonNull Transformation<Y>
					transformation) {
		// Registers a transformation for resources of class transcodeType only; other decoded
		// types are not affected.
		return (GlideRequest<TranscodeType>) super.transform (transcodeType,
				transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	optionalTransform(
			@NonNull Transformation<Bitmap>
					transformation) {
		return (GlideRequest<TranscodeType>) super.optionalTransform
				(transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	transform(
			@NonNull Transformation<Bitmap>
					transformation) {
		return (GlideRequest<TranscodeType>) super.transform
				(transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	transform(
			Transformation<Bitmap>...
					transformation) {
		// Transformations are applied in the given order, each to the output of the one before it.
		return (GlideRequest<TranscodeType>) super.transform
				(transformation);
	}

	@Deprecated
	@NonNull
	@SuppressWarnings({"unchecked", "varargs"})
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	transforms(
			Transformation<Bitmap>...
					transformation) {
		return (GlideRequest<TranscodeType>) super.transforms
				(transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	disallowHardwareConfig() {
		// Keeps decoded bitmaps out of hardware memory so that their pixels can be read or drawn
		// in software.
		return (GlideRequest<TranscodeType>) super
				.disallowHardwareConfig
						();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	format(@NonNull DecodeFormat format) {
		// format sets the preferred decode pixel format; PREFER_RGB_565 uses two bytes per pixel
		// against four for ARGB_8888.
		return (GlideRequest<TranscodeType>) super.format (format);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	dontTransform() {
		// Clears transformations set earlier on this request, including any that came in through
		// apply.
		return (GlideRequest<TranscodeType>) super.dontTransform();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType>
	dontAnimate() {
		return (GlideRequest<TranscodeType>) super.dontAnimate();
	}

	@Override
	public GlideRequest<TranscodeType>
	listener(
			@Nullable RequestListener<TranscodeType>
					requestListener) {
		// Replaces any listeners added earlier with this one; passing null leaves no listener.
		return (GlideRequest<TranscodeType>) super.listener
				(requestListener);
	}

	@Override
	public GlideRequest<TranscodeType>
	addListener(
			@Nullable RequestListener<TranscodeType>
					requestListener) {
		// Adds to the existing listeners rather than replacing them, so several listeners can
		// observe one request.
		return (GlideRequest<TranscodeType>) super.addListener
				(requestListener);
	}

	@Override
	public GlideRequest<TranscodeType>
	error(@Nullable RequestBuilder<TranscodeType>
				  errorBuilder) {
		// The error builder starts only if the main request fails, and its result goes to the same
		// target.
		return (GlideRequest<TranscodeType>) super.error
				(errorBuilder);
	}

	@Override
	public GlideRequest<TranscodeType>
	thumbnail(@Nullable RequestBuilder<TranscodeType>
					  thumbnailBuilder) {
		// The thumbnail request runs alongside the main one, and its result is shown until the
		// main result arrives.
		return (GlideRequest<TranscodeType>) super.thumbnail
				(thumbnailBuilder);
	}

	@SafeVarargs
	@Override
	public final GlideRequest<TranscodeType>
	thumbnail(
			@Nullable RequestBuilder<TranscodeType>...
					thumbnailBuilders) {
		return (GlideRequest<TranscodeType>) super.thumbnail
				(thumbnailBuilders);
	}

	@Override
	public GlideRequest<TranscodeType>
	thumbnail(float sizeMultiplier) {
		// Loads the same model at a fraction of the target size as a thumbnail; 0.1 on a 500 by
		// 500 view loads a 50 by 50 preview first.
		return (GlideRequest<TranscodeType>) super.thumbnail
				(sizeMultiplier);
	}

	// Each typed load calls the superclass load directly. Calling this.load instead would call
	// this load again and recurse until the stack overflows.
	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable Bitmap bitmap) {
		return (GlideRequest<TranscodeType>) super.load (bitmap);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.load (drawable);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable String string) {
		// The string is interpreted as a URL, file path or content URI to choose a loader.
		return (GlideRequest<TranscodeType>) super.load (string);
	}

	@Deprecated
	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable URL url) {
		return (GlideRequest<TranscodeType>) super.load (url);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable Uri uri) {
		return (GlideRequest<TranscodeType>) super.load (uri);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable File file) {
		return (GlideRequest<TranscodeType>) super.load (file);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@RawRes @DrawableRes @Nullable Integer
						 resourceId) {
		return (GlideRequest<TranscodeType>) super.load (resourceId);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable byte[] bytes) {
		// Byte array loads skip the caches by default, since the bytes are already in memory.
		return (GlideRequest<TranscodeType>) super.load (bytes);
	}

	@Override
	public GlideRequest<TranscodeType>
	load(@Nullable Object model) {
		// Any model type, IssueMediaThumbnail included, is accepted here and resolved through the
		// loaders registered for its class.
		return (GlideRequest<TranscodeType>) super.load (model);
	}
}
