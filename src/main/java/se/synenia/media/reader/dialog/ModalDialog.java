/*
 * Base class for the app's modal dialogs, built on DialogFragment. onCreateView gets the subclass
 * layout from createView and wires the top-bar close button. It applies the regular Lato font,
 * notifies an optional listener, and makes the window untitled and transparent with a slide
 * animation. It also dismisses on back-key release. Subclasses give the fragment tag used by show
 * and render HTML labels with setTextViewHtmlText and wrapUrl, which hide a label when it has no
 * content. scope is the lifecycle scope subclasses use for AutoDispose.
 */
package se.synenia.media.reader.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URL;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.DeviceUtils;

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

public abstract class ModalDialog extends DialogFragment {

    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
    public interface OnDialogCreatedListener {
        void onDialogCreated(ModalDialog dialog);
    }

    private OnDialogCreatedListener onModalDialogCreatedListener;

    /**
     * Only direct TextView children of content_view are changed; nested TextViews keep their font.
     * A layout without content_view is left untouched.
     */
    private void setTextViewFont(View view, Typeface font) {
        View contentView = view.findViewById(R.id.content_view);

        if (contentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)contentView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);

                if (childView instanceof TextView) {
                    TextView childTextView = (TextView)childView;
                    childTextView.setTypeface(font);
                }
            }
        }
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    public String getDialogTag() {
        return null;
    }

    public void initializeCloseButton(View view) {
        View topBarView = view.findViewById(R.id.top_bar);

        // Layouts without top_bar get no close handling here; when top_bar exists, it must contain
        // close_button.
        if (topBarView != null) {
            View closeButton = topBarView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(button -> this.dismiss());
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // dismiss is called before the superclass, so subclass dismiss overrides such as the login
        // dialog's also run on cancel.
        this.dismiss();

        super.onCancel(dialogInterface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On small screens the dialog uses a frameless, action-bar-free theme instead of the
        // default dialog frame.
        if (DeviceUtils.deviceHasSmallScreen(getContext())) {
            // Frameless full-screen style on small screens
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        // The view comes from the subclass; the superclass result is not used.
        View dialogView = this.createView(inflater, parent);

        // Initialize the close button.
        this.initializeCloseButton(dialogView);

        // Set all fonts for TextView sub views to default font for dialog - some subclasses may override the font as needed.
        this.setTextViewFontDefault(dialogView);

        // Let observer know that view is created and available as argument
        if (this.onModalDialogCreatedListener != null) {
            // The listener runs before the window is configured and before the view is attached to
            // the dialog.
            this.onModalDialogCreatedListener.onDialogCreated(this);
        }

        // Untitled window with slide animation and transparent background
        Window dialogWindow = this.getDialog().getWindow();
        // This runs before DialogFragment installs the returned view as the dialog content, which
        // requestFeature requires.
        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.getAttributes().windowAnimations = R.style.DialogSlideAnimationUpToDown;
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this.dismiss();
                }
            }
            // Returning false lets the key event continue to the dialog's own handling after the
            // dismiss on back release.
            return false;
        });

        return dialogView;
    }

    public void setOnDialogCreatedListener(OnDialogCreatedListener modalDialogCreatedListener) {
        this.onModalDialogCreatedListener = modalDialogCreatedListener;
    }

    public void setTextViewFontDefault(View view) {
        this.setTextViewFont(view, Font.LATO.getTypeface(this.getContext(), FontWeight.REGULAR));
    }

    public void setTextViewHtmlText(TextView textView, String html) {
        // A null html hides the label. Otherwise the parsed result decides: markup that renders to
        // no text, such as "" from wrapUrl, also hides it.
        if (html == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        @SuppressWarnings("deprecation")
        Spanned htmlText = Html.fromHtml(html);
        textView.setText(htmlText);
        textView.setVisibility(htmlText.length() <= 0 ? View.GONE : View.VISIBLE);
    }

    public void show(FragmentActivity activity) {
        // Uses the subclass tag; the base implementation supplies null.
        super.show(activity.getSupportFragmentManager(), this.getDialogTag());
    }

    /**
     * Returns "" for a missing URL so callers can test isEmpty. The link text is inserted without
     * escaping.
     */
    public String wrapUrl(URL url, String text) {
        if (url == null) {
            return "";
        }
        return "<a href=\"" + url.toString() + "\">" + text + "</a>";
    }
}
