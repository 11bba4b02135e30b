package se.synenia.media.reader.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.net.URL;

import unnamed.lp;
import unnamed.rp;
import unnamed.sp;
import unnamed.tw;
import unnamed.ux;
import unnamed.vx;
import unnamed.xv;
import unnamed.yw;

/**
 * Each override narrows the superclass return type, so callers can chain typed request and options
 * calls without casting.
 */
public class GlideRequests extends sp {
    public GlideRequests(lp glide, tw lifecycle, yw treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The cast only holds if the superclass builds requests through as(), which here always
        // returns a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<xv> asGif() {
        return (GlideRequest<xv>) super.asGif();
    }

    // Bridge overloads that forward to the typed load methods below
    @Override
    public rp load_2(Bitmap bitmap) {
        return load(bitmap);
    }

    @Override
    public rp load_3(Drawable drawable) {
        return load(drawable);
    }

    @Override
    public rp load_4(Uri uri) {
        return load(uri);
    }

    @Override
    public rp load_5(File file) {
        return load(file);
    }

    @Override
    public rp load_6(Integer resourceId) {
        return load(resourceId);
    }

    /**
     * The numbered overloads and the typed load overloads call each other across the class
     * boundary, so keep each pair pointing at the matching argument type.
     */
    @Override
    public rp load_7(Object model) {
        return load(model);
    }

    @Override
    public rp load_8(String string) {
        return load(string);
    }

    @Override
    @Deprecated
    public rp load_9(URL url) {
        return load(url);
    }

    @Override
    public rp load_10(byte[] model) {
        return load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load_2(bitmap);
    }

    @Override
    public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest<Drawable>) super.load_3(drawable);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load_8(string);
    }

    @Override
    public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest<Drawable>) super.load_4(uri);
    }

    @Override
    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) super.load_5(file);
    }

    @Override
    public GlideRequest<Drawable> load(Integer resourceId) {
        return (GlideRequest<Drawable>) super.load_6(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) super.load_9(url);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest<Drawable>) super.load_10(model);
    }

    /**
     * Object is the catch-all model; a call with a more specific static type resolves to its own
     * overload above.
     */
    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load_7(model);
    }

    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    public GlideRequest<File> download(Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    /**
     * Every typed request is created here, which is what keeps the casts in the other methods
     * valid.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequests addDefaultRequestListener(ux<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    /**
     * Stored options are always GlideOptions; any other vx is copied into a fresh GlideOptions so
     * later typed access can rely on that class.
     */
    @Override
    public void setRequestOptions(vx toSet) {
        super.setRequestOptions(toSet instanceof GlideOptions
                ? (GlideOptions) toSet
                : new GlideOptions().apply(toSet)
        );
    }

    /**
     * These stay synchronized to match the superclass, since default options may be changed while
     * requests are being built.
     */
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(vx requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(vx requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }
}
