/*
 * Shows a start-page banner picked by the screen's size class and orientation, loading the bitmap
 * from start-page storage when attached and clearing it when detached. init must supply the banner
 * parameters and checksum before attachment, because the image choice reads them. Each bitmap set
 * or cleared also marks the progress component finished and hides its placeholder. Measured height
 * follows the bitmap's aspect ratio at full width.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.model.startpage.BannerImage;
import se.synenia.media.reader.model.startpage.banner.BannerParams;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.StorageUtils;

public class BannerImageView extends AppCompatImageView
{
    public StartPageProgressComponent component;

    private Bitmap                    bitmap           = null;
    private BannerParams              params           = null;
    private String                    startPageChecksum = "";


    public BannerImageView(Context context, AttributeSet attrs, int defStyleAttr, StartPageProgressComponent progressComponent)
    {
        super(context, attrs, defStyleAttr);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        setClickable(false);
        setFocusable(false);
        this.component = progressComponent;
        setLayoutParams(params);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void init(String checksum, BannerParams bannerParams)
    {
        startPageChecksum = checksum;
        params = bannerParams;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        BannerImage bannerImg = getBannerImage(getContext());

        // With no size-class match and no fallback, the component is invalidated and no bitmap is
        // set, so this path never marks it finished.
        if (bannerImg == null)
        {
            component.invalidate();
            return;
        }
        String includePath = StorageUtils.getStartpageDir(startPageChecksum);
        String imgPath = includePath + bannerImg.source;
        // decodeFile returns null if the file cannot be decoded; setImageBitmap then clears the
        // view but still marks the component finished.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, BitmapUtils.createGLMaxSizedOptions(imgPath));

        setImageBitmap(bitmap);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Going through the overridden setImageBitmap also notifies the progress component on
        // detach.
        setImageBitmap(null);
    }

    /**
     * Returns the first image whose size class equals the screen config, skipping the fallback
     * entry; with images [A with no class, B "phone-portrait"], a phone in portrait gets B and a
     * tablet in landscape gets A.
     */
    private BannerImage getBannerImage(Context context)
    {
        String screenConfig = getScreenConfig(context);
        BannerImage fallbackImg = getFallbackImage(params.images);

        for (BannerImage bImage : params.images)
        {
            if (bImage == fallbackImg || !screenConfig.equals(bImage.sizeClass))
                continue;

            return bImage;
        }

        return fallbackImg;
    }

    /**
     * The fallback is the first image with no size class; null if every image has one.
     */
    private BannerImage getFallbackImage(List<BannerImage> images)
    {
        for (BannerImage image : images)
        {
            if (image.sizeClass == null)
                return image;
        }

        return null;
    }
    /**
     * Returns screen size with orientation.
     */
    private String getScreenConfig(Context context)
    {
        int orientation = context.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            display.getRealSize(size);
        }
        else
        {
            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }

        // The physical diagonal decides the class: 1080 by 2340 pixels at 420 dpi gives about 2.57
        // by 5.57 inches, a diagonal near 6.14, so below 6.5 it counts as a phone.
        double screenInchesWidth = size.x / (double) metrics.xdpi;
        double screenInchesHeight = size.y / (double) metrics.ydpi;
        double screenInches = Math.sqrt((Math.pow(screenInchesWidth, 2) + Math.pow(screenInchesHeight, 2)));

        if (screenInches >= 6.5)
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return "tablet-portrait";
            else
                return "tablet-landscape";
        }
        else
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return "phone-portrait";
            else
                return "phone-landscape";
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is taken straight from the spec whatever its mode, and the height is derived from
        // it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable drawable = getDrawable();

        if (drawable instanceof CustomBitmapDrawable)
        {
            Bitmap bitmap = ((CustomBitmapDrawable)drawable).getBitmap();
            if (bitmap == null)
            {
                setMeasuredDimension(1, 1);
                return;
            }

            double bitmapWidth = bitmap.getWidth();
            double bitmapHeight = bitmap.getHeight();

            // Height is width divided by the bitmap's aspect ratio, truncated; a 1600 by 400
            // bitmap at width 1080 gives 270.
            int height = (int) (width / (bitmapWidth / bitmapHeight));

            setMeasuredDimension(width, height);
        }
        else
        {
            // Any other drawable, or none at all, measures as 1 by 1 pixel.
            setMeasuredDimension(1, 1);
        }
    }

    @Override
    public void setImageBitmap(Bitmap newBitmap)
    {
        bitmap = newBitmap;

        if (bitmap == null)
            super.setImageBitmap(null);
        else
            super.setImageDrawable(CustomBitmapDrawable.create(bitmap));

        component.setFinished(true);
        component.hidePlaceholder();
    }
}
