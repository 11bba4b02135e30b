/*
 * Extends the image loader's request options so that the setters it overrides return this
 * subclass, and adds static factories that each start a new option set with one setting applied.
 * The factories for argument-free transforms and flags keep one shared instance in a static field.
 * Each shared instance is built on first call and marked with autoClone, so a later setter called
 * on it yields a copy instead of changing the cached object. An instance reaches a request, or
 * another option set, through apply.
 */
package se.synenia.media.reader.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose methods return GlideOptions so calls can be chained.
 * Option sets without arguments are created once and cached.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

	/**
	 * Each cached option set stays null until its factory is first called and is then returned on
	 * every later call.
	 */
	private static GlideOptions centerCropTransform2;
	private static GlideOptions centerInsideTransform1;
	private static GlideOptions circleCropTransform3;
	private static GlideOptions fitCenterTransform0;
	/**
	 * Holds the dontAnimate set returned by noAnimation.
	 */
	private static GlideOptions noAnimation5;
	/**
	 * Holds the dontTransform set returned by noTransformation.
	 */
	private static GlideOptions noTransformation4;

	@NonNull
	@CheckResult
	public static GlideOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
		// Each call gets a new instance, so the caller can keep changing the result.
		return new GlideOptions().transform(transformation);
	}

	@NonNull
	@CheckResult
	public static GlideOptions centerCropTransform() {
		// Built once, on the first call; autoClone makes any later setter on the returned object
		// work on a copy, so one caller cannot change what other callers receive.
		if (centerCropTransform2 == null) {
			centerCropTransform2 = new GlideOptions().centerCrop().autoClone();
		}
		return centerCropTransform2;
	}

	@NonNull
	@CheckResult
	public static GlideOptions centerInsideTransform() {
		if (centerInsideTransform1 == null) {
			centerInsideTransform1 = new GlideOptions().centerInside().autoClone();
		}
		return centerInsideTransform1;
	}

	@NonNull
	@CheckResult
	public static GlideOptions circleCropTransform() {
		if (circleCropTransform3 == null) {
			// circleCrop crops and also masks the result to a circle; the result is cached the
			// same way as centerCropTransform.
			circleCropTransform3 = new GlideOptions().circleCrop().autoClone();
		}
		return circleCropTransform3;
	}

	@NonNull
	@CheckResult
	public static GlideOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
		// Restricts decoding to the given resource class.
		return new GlideOptions().decode(resourceClass);
	}

	@NonNull
	@CheckResult
	public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
		return new GlideOptions().diskCacheStrategy(strategy);
	}

	@NonNull
	@CheckResult
	public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
		return new GlideOptions().downsample(strategy);
	}

	@NonNull
	@CheckResult
	public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
		return new GlideOptions().encodeFormat(format);
	}

	@NonNull
	@CheckResult
	public static GlideOptions encodeQualityOf(int quality) {
		// quality is the compression quality used when bitmaps are encoded for the disk cache, on
		// the 0 to 100 scale of Bitmap.compress.
		return new GlideOptions().encodeQuality(quality);
	}

	@NonNull
	@CheckResult
	public static GlideOptions errorOf(int id) {
		// id is a drawable resource that is shown when the load fails.
		return new GlideOptions().error(id);
	}

	@NonNull
	@CheckResult
	public static GlideOptions errorOf(Drawable drawable) {
		return new GlideOptions().error(drawable);
	}

	@NonNull
	@CheckResult
	public static GlideOptions fitCenterTransform() {
		if (fitCenterTransform0 == null) {
			fitCenterTransform0 = new GlideOptions().fitCenter().autoClone();
		}
		return fitCenterTransform0;
	}

	@NonNull
	@CheckResult
	public static GlideOptions formatOf(@NonNull DecodeFormat format) {
		return new GlideOptions().format(format);
	}

	@NonNull
	@CheckResult
	public static GlideOptions frameOf(long frameTimeMicros) {
		// frameTimeMicros selects the video frame to decode; 2000000 takes the frame at two
		// seconds.
		return new GlideOptions().frame(frameTimeMicros);
	}

	@NonNull
	@CheckResult
	public static GlideOptions noAnimation() {
		if (noAnimation5 == null) {
			noAnimation5 = new GlideOptions().dontAnimate().autoClone();
		}
		return noAnimation5;
	}

	@NonNull
	@CheckResult
	public static GlideOptions noTransformation() {
		if (noTransformation4 == null) {
			noTransformation4 = new GlideOptions().dontTransform().autoClone();
		}
		return noTransformation4;
	}

	@NonNull
	@CheckResult
	public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T value) {
		// Entry point for options that have no dedicated factory; value must match the option's
		// type T.
		return new GlideOptions().set(option, value);
	}

	@NonNull
	@CheckResult
	public static GlideOptions overrideOf(int size) {
		// A single size sets both width and height, so overrideOf(200) equals overrideOf(200,
		// 200).
		return new GlideOptions().override(size);
	}

	@NonNull
	@CheckResult
	public static GlideOptions overrideOf(int width, int height) {
		return new GlideOptions().override(width, height);
	}

	@NonNull
	@CheckResult
	public static GlideOptions placeholderOf(int id) {
		return new GlideOptions().placeholder(id);
	}

	@NonNull
	@CheckResult
	public static GlideOptions placeholderOf(Drawable drawable) {
		return new GlideOptions().placeholder(drawable);
	}

	@NonNull
	@CheckResult
	public static GlideOptions priorityOf(@NonNull Priority priority) {
		return new GlideOptions().priority(priority);
	}

	@NonNull
	@CheckResult
	public static GlideOptions signatureOf(@NonNull Key key) {
		return new GlideOptions().signature(key);
	}

	@NonNull
	@CheckResult
	public static GlideOptions sizeMultiplierOf(float sizeMultiplier) {
		// The multiplier scales the target size; 0.5 on a 400 by 300 view loads at 200 by 150.
		return new GlideOptions().sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@CheckResult
	public static GlideOptions skipMemoryCacheOf(boolean skip) {
		// true bypasses the in-memory cache for this load only; disk caching is governed
		// separately by diskCacheStrategy.
		return new GlideOptions().skipMemoryCache(skip);
	}

	@NonNull
	@CheckResult
	public static GlideOptions timeoutOf(int timeoutMs) {
		return new GlideOptions().timeout(timeoutMs);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
		// Merges another option set into this one; settings present in options win over those
		// already set here.
		return (GlideOptions) super.apply(options);
	}

	@NonNull
	@Override
	public GlideOptions autoClone() {
		// After this call the object is locked, and each setter works on a clone and returns it,
		// leaving this instance as it was.
		return (GlideOptions) super.autoClone();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions centerCrop() {
		return (GlideOptions) super.centerCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions centerInside() {
		return (GlideOptions) super.centerInside();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions circleCrop() {
		return (GlideOptions) super.circleCrop();
	}

	@CheckResult
	@Override
	public GlideOptions clone() {
		// The copy is unlocked and independent, so it can be modified even when this instance came
		// from a cached factory.
		return (GlideOptions) super.clone();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions decode(@NonNull Class<?> resourceClass) {
		return (GlideOptions) super.decode(resourceClass);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions disallowHardwareConfig() {
		// Prevents hardware bitmaps, which is needed when the pixels must be read back or drawn on
		// a software canvas.
		return (GlideOptions) super.disallowHardwareConfig();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
		return (GlideOptions) super.diskCacheStrategy(strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions dontAnimate() {
		return (GlideOptions) super.dontAnimate();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions dontTransform() {
		// Removes any transformations set earlier on this instance.
		return (GlideOptions) super.dontTransform();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
		return (GlideOptions) super.downsample(strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
		return (GlideOptions) super.encodeFormat(format);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions encodeQuality(int quality) {
		return (GlideOptions) super.encodeQuality(quality);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions error(int id) {
		return (GlideOptions) super.error(id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions error(Drawable drawable) {
		return (GlideOptions) super.error(drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions fallback(int id) {
		// Shown when the model passed to load is null, as distinct from error, which covers loads
		// that fail.
		return (GlideOptions) super.fallback(id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions fallback(Drawable drawable) {
		return (GlideOptions) super.fallback(drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions fitCenter() {
		return (GlideOptions) super.fitCenter();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions format(@NonNull DecodeFormat format) {
		return (GlideOptions) super.format(format);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions frame(long frameTimeMicros) {
		return (GlideOptions) super.frame(frameTimeMicros);
	}

	@NonNull
	@Override
	public GlideOptions lock() {
		// Locks the options; later setters throw unless autoClone is enabled.
		return (GlideOptions) super.lock();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions onlyRetrieveFromCache(boolean flag) {
		// With true, the load succeeds only from the memory or disk cache and never fetches from
		// the source.
		return (GlideOptions) super.onlyRetrieveFromCache(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions optionalCenterCrop() {
		// Unlike centerCrop, an optional transform is skipped for a resource type that has no
		// matching transformation, instead of making the load fail.
		return (GlideOptions) super.optionalCenterCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions optionalCenterInside() {
		return (GlideOptions) super.optionalCenterInside();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions optionalCircleCrop() {
		return (GlideOptions) super.optionalCircleCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions optionalFitCenter() {
		return (GlideOptions) super.optionalFitCenter();
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideOptions optionalTransform(@NonNull Class<Y> resourceClass,
			@NonNull Transformation<Y> transformation) {
		return (GlideOptions) super.optionalTransform(resourceClass, transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
		return (GlideOptions) super.optionalTransform(transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions override(int size) {
		return (GlideOptions) super.override(size);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions override(int width, int height) {
		// Target size in pixels, used instead of the view's measured size.
		return (GlideOptions) super.override(width, height);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions placeholder(int id) {
		return (GlideOptions) super.placeholder(id);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions placeholder(Drawable drawable) {
		return (GlideOptions) super.placeholder(drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions priority(@NonNull Priority priority) {
		return (GlideOptions) super.priority(priority);
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value) {
		return (GlideOptions) super.set(option, value);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions signature(@NonNull Key key) {
		// The key becomes part of the cache keys, so changing it forces a reload of a model that
		// is otherwise unchanged.
		return (GlideOptions) super.signature(key);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions sizeMultiplier(float sizeMultiplier) {
		return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions skipMemoryCache(boolean skip) {
		return (GlideOptions) super.skipMemoryCache(skip);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions theme(Resources.Theme theme) {
		// theme is used when drawable resources are resolved for placeholder, error and fallback.
		return (GlideOptions) super.theme(theme);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions timeout(int timeoutMs) {
		return (GlideOptions) super.timeout(timeoutMs);
	}

	@NonNull
	@CheckResult
	@Override
	public <Y> GlideOptions transform(@NonNull Class<Y> resourceClass,
			@NonNull Transformation<Y> transformation) {
		return (GlideOptions) super.transform(resourceClass, transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
		return (GlideOptions) super.transform(transformation);
	}

	@NonNull
	@SafeVarargs
	@CheckResult
	@Override
	public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations) {
		// Several transformations are applied in the order given, so a crop listed first runs
		// before a rounding listed after it.
		return (GlideOptions) super.transform(transformations);
	}

	@Deprecated
	@NonNull
	@SafeVarargs
	@CheckResult
	@Override
	public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
		// Behaves like the varargs transform above.
		return (GlideOptions) super.transforms(transformations);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions useAnimationPool(boolean flag) {
		// Lets animated resources be decoded on a separate executor pool.
		return (GlideOptions) super.useAnimationPool(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
		// Lets source fetches use an executor with no thread limit instead of the default bounded
		// one.
		return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
	}
}
