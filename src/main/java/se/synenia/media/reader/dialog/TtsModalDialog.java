/*
 * Explains how to get text-to-speech working, using four HTML text blocks and two buttons. One
 * button opens the store page of the Google speech engine and the other opens the system
 * text-to-speech settings. Everything is found, styled and wired inside createView; the fields are
 * only assigned there.
 */
package se.synenia.media.reader.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

public class TtsModalDialog extends ModalDialog {
    private final static String TAG = TtsModalDialog.class.getSimpleName();

    private TextView titleText = null;
    private TextView googleTtsText = null;
    private TextView settingsText = null;
    private TextView closeAppText = null;
    private Button googleTtsButton = null;
    private Button settingsButton = null;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the root's layout attributes have no parent to resolve
        // against.
        View view = inflater.inflate(R.layout.dialog_tts_model, null);
        initializeCloseButton(view);

        // One regular-weight Lato typeface is resolved once and shared by all four text views.
        final Typeface typeface = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);

        titleText = view.findViewById(R.id.title_text);
        googleTtsText = view.findViewById(R.id.google_tts_text);
        settingsText = view.findViewById(R.id.settings_text);
        closeAppText = view.findViewById(R.id.close_app_text);

        googleTtsButton = view.findViewById(R.id.google_tts_button);
        settingsButton = view.findViewById(R.id.settings_button);

        titleText.setTypeface(typeface);
        googleTtsText.setTypeface(typeface);
        settingsText.setTypeface(typeface);
        closeAppText.setTypeface(typeface);

        // Each text comes from a string resource and goes through setTextViewHtmlText, so markup
        // in those resources is rendered.
        setTextViewHtmlText(titleText, getString(R.string.tts_modal_dialog_title));
        setTextViewHtmlText(googleTtsText, getString(R.string.tts_modal_dialog_download));
        setTextViewHtmlText(settingsText, getString(R.string.tts_modal_dialog_select));
        setTextViewHtmlText(closeAppText, getString(R.string.tts_modal_dialog_start));

        googleTtsButton.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            // If no app can handle the store link, the exception is only logged, so a tap does
            // nothing instead of crashing the dialog.
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app can open the speech engine's store page", e);
            }

        });

        settingsButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            // Uses the platform's text-to-speech settings action string; the intent carries no
            // data.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            startActivity(intent);
        });

        return view;
    }

    @Override
    public String getDialogTag() { return TAG; }

}
