/*
 * Builds a start page text block with a header, a body and a tinted separator, colored from its
 * params and set in the regular Lato typeface. create inflates a placeholder container whose image
 * is chosen by device type and orientation. setupContent then inflates the text view, marks the
 * component finished, removes the placeholder image and inserts the text view at index 0 of that
 * container. Because setupContent runs inside create, the placeholder is already gone when create
 * returns. The save, destroy and invalidate hooks do nothing.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class TextStartPageComponent extends StartPageProgressComponent {

    private static final String TAG = TextStartPageComponent.class.getSimpleName();

    private TextStartPageComponentParams params = null;
    private Context context = null;
    private View layout = null;
    private View view = null;
    private View.OnLayoutChangeListener viewChangeListener = null;

    public TextStartPageComponent(TextStartPageComponentParams params) {
        this.params = params;
    }

    /**
     * Picks one of four drawables from the isTablet resource flag and the current orientation; for
     * example, a phone in landscape gets text_component_phone_landscape. It needs the context that
     * create sets.
     */
    private Drawable getPlaceholder() {
        Resources r = context.getResources();
        boolean isTablet = r.getBoolean(R.bool.isTablet);
        return isTablet ? r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                r.getDrawable(R.drawable.text_component_tablet_landscape) :
                r.getDrawable(R.drawable.text_component_tablet_portrait) :
                r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        r.getDrawable(R.drawable.text_component_phone_landscape) :
                        r.getDrawable(R.drawable.text_component_phone_portrait);
    }

    @Override
    public View create(Context context,
                        ViewGroup parent,
                        StartPageView startPageView,
                        Bundle savedInstanceState,
                        String keyPrefix) {
        this.context = context;
        // Inflated without a parent, so the layout params come from whatever container it is later
        // added to.
        this.layout = LayoutInflater.from(context).inflate(R.layout.start_page_component_placeholder_view, null, false);
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());
        setupContent();
        return this.layout;
    }

    @Override
    public void hidePlaceholder() {
        // Remove imageview.
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        // After the first call the image view is no longer in the layout and findViewById returns
        // null, so repeated calls do nothing.
        if (placeholder != null) {
            placeholder.setImageDrawable(null);
            placeholder.removeOnLayoutChangeListener(viewChangeListener);
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
    }

    @Override
    public void invalidate() {

    }

    @Override
    public void onDestroyEntry() {
    }

    @Override
    public void onDestroyView() {
    }

    public void onEventMainThread(OrientationChangedEvent event) {
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String keyPrefix) {
    }

    @Override
    public void setupContent() {
        // Called before create, there is no context yet and nothing is built.
        if (context == null) {
            return;
        }

        view = LayoutInflater.from(context).inflate(R.layout.start_page_component_text, null, false);
        view.setBackground(new ColorDrawable(params.getParsedBackgroundColor()));

        TextView tvHeader = view.findViewById(R.id.header_text_view);
        tvHeader.setText(params.header);
        tvHeader.setTextColor(params.getParsedTextColorHeader());
        Font fontRegular = Font.LATO;
        tvHeader.setTypeface(fontRegular.getTypeface(context, FontWeight.REGULAR));

        TextView tvBody = view.findViewById(R.id.body_text_view);
        tvBody.setText(params.body);
        tvBody.setTextColor(params.getParsedTextColorBody());
        tvBody.setTypeface(fontRegular.getTypeface(context, FontWeight.REGULAR));

        Drawable sep = ContextCompat.getDrawable(context, R.drawable.start_page_component_text_separator);
        if (sep != null) {
            DrawableCompat.setTint(sep, params.getParsedSeparatorColor());
        }
        view.findViewById(R.id.separator).setBackground(sep);

        // Marks the component complete for the progress tracking in its StartPageProgressComponent
        // base.
        setFinished(true);
        hidePlaceholder();

        ViewGroup layoutContainer = (ViewGroup) this.layout;
        // Index 0 puts the text above any other children left in the placeholder container.
        layoutContainer.addView(view, 0);
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }
}
