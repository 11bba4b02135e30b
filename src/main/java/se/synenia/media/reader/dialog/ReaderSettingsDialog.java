/*
 * A settings dialog for the article reader. It lets the user change text size, line spacing, line
 * width, display mode, font and text-to-speech. Each change is written to the default
 * SharedPreferences, and a ReaderTextSettingsChangedEvent is then posted on the main thread. The
 * static getters read those preferences with fallback defaults, and getValues packs them so code
 * outside the dialog can read the current settings. onCreateView inflates the layout, stores prefs
 * and calls setUpView to wire the listeners. Each setter writes its preference and then refreshes
 * its indicator, and display-mode changes repaint the whole dialog through updateAppearance.
 */
package se.synenia.media.reader.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.screens.voiceselect.VoiceSelectActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.ttsmanager.TtsConfig;
import se.synenia.media.reader.utils.ArticleFonts;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.tts.TtsService;
import se.synenia.tts.Voice;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import unnamed.TtsManager;

public class ReaderSettingsDialog extends DialogFragment {
    public static final String TAG = ReaderSettingsDialog.class.getSimpleName();

    private static final String SETTING_FONT = "font";
    /**
     * Keys into the default SharedPreferences. Renaming one makes values saved earlier unreadable,
     * so the getters fall back to their defaults.
     */
    private static final String SETTING_TTSENABLED = "tts_enabled";
    private static final String SETTING_DISPLAY_MODE_INDEX = "display_mode_index";
    private static final String SETTING_TEXT_SIZE = "text_size";
    private static final String SETTING_LINE_SPACING = "line_spacing";
    private static final String SETTING_LINE_WIDTH = "line_width";

    /**
     * Bounds that setLineSpacing enforces. The 0.1 float step adds up rounding error over repeated
     * taps, and the indicator hides it by rounding.
     */
    private static final float LINESPACING_MIN = 1f;
    private static final float LINESPACING_MAX = 3f;
    private static final float LINESPACING_STEP = 0.1f;

    /**
     * Text sizes in dp, passed through ViewUtils.dpToPx in getValues. They must stay ascending
     * because getClosestTextSizeIndex runs a binary search over them.
     */
    private static final int textSizes[] = new int[]{
            8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 40, 46, 52, 58, 64, 72, 80, 90, 100, 110, 120, 140, 160, 180, 200
    };
    /**
     * Index 9 is 22. It is both the default size and the 100% reference for the text size
     * indicator.
     */
    private static final int TEXT_SIZE_DEFAULT_INDEX = 9;

    /**
     * Scope for the voice subscription made in onResume. AutoDispose ends that subscription at the
     * matching lifecycle event, so repeated resumes do not pile up subscriptions.
     */
    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

    /**
     * Assigned in onCreateView. Every setter dereferences it, so setters must only run after the
     * view exists.
     */
    private SharedPreferences prefs;

    /**
     * Root of the inflated layout. All findViewById lookups in this class go through it.
     */
    private View dialogView;
    /**
     * Set in setUpView and used by updateCurrentVoice. onResume runs after onCreateView, so it is
     * set before voices arrive.
     */
    private Button ttsButton;

    /**
     * Falls back to the index of DisplayMode.NORMAL when nothing is stored.
     */
    private static int getDisplayModeIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int defaultValue = DisplayMode.NORMAL.getIndex();
        return prefs.getInt(SETTING_DISPLAY_MODE_INDEX, defaultValue);
    }

    public static DisplayMode getDisplayMode(Context context) {
        return DisplayMode.fromIndex(getDisplayModeIndex(context));
    }

    /**
     * Stored as a float but returned rounded to an int; the default is 22. The click listeners
     * cast it back to float for the table search.
     */
    private static int getTextSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Math.round(prefs.getFloat(SETTING_TEXT_SIZE, textSizes[TEXT_SIZE_DEFAULT_INDEX]));
    }

    /**
     * Width as a whole percentage, 80 by default. setLineWidth keeps it between 10 and 100.
     */
    private static int getLineWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SETTING_LINE_WIDTH, 80);
    }

    /**
     * A line-height multiplier, 1.0 by default.
     */
    private static float getLineSpacing(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(SETTING_LINE_SPACING, 1.0f);
    }

    /**
     * TTS counts as enabled until the user turns it off.
     */
    private static boolean isTtsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTING_TTSENABLED, true);
    }

    /**
     * Text size is converted from dp to pixels, and line width becomes a fraction: 80 becomes 0.8.
     * The typeface comes from ArticleFonts.getCurrentTypeface, not from a key read here.
     */
    public static ReaderSettingsValues getValues(Context context) {
        DisplayMode displayMode = getDisplayMode(context);
        return new ReaderSettingsValues(
                ViewUtils.dpToPx(getTextSize(context)),
                getLineSpacing(context), getLineWidth(context) / 100f,
                displayMode,
                isTtsEnabled(context),
                ArticleFonts.getCurrentTypeface()
        );
    }

    private void openTtsSettings() {
        Intent intent = new Intent(getContext(), VoiceSelectActivity.class);
        startActivity(intent);
    }


    /**
     * The values are read when the posted task runs, not when it is queued, so a preference
     * written with apply() just before is already in memory and is included.
     */
    private void postChangedEvent() {
        Dispatch.async.main(() -> {
            ReaderSettingsValues values = getValues(getContext());
            EventBus.getDefault().post(new ReaderTextSettingsChangedEvent(values));
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the dialog theme. It must happen in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.ReaderSettingStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment attaches the returned view itself.
        dialogView = inflater.inflate(R.layout.dialog_reader_text_settings, container, false);
        // Must be set before setUpView, whose listeners call the setters that use prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The dialog already exists at this point, so getDialog() can be used to configure its
        // window.
        setDialogPosition();
        setUpView();
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Pins the dialog to the top centre, lets a touch outside cancel it, and sets the slide
     * animation.
     */
    private void setDialogPosition() {
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        window.getAttributes().windowAnimations = R.style.DialogSlideAnimationDownToUp;
        // Sets the attributes back on the window so the animation change made on the returned
        // object takes effect.
        window.setAttributes(window.getAttributes());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The voice stream is subscribed on the io scheduler but observed on the main thread,
        // because updateCurrentVoice changes views. Each emission carries the voice in its voice
        // field.
        TtsManager.getInstance().currentVoiceObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(each -> updateCurrentVoice(each.voice));
    }

    public void setUpView() {
        // Lato is applied to every TextView first. The TTS labels and the voice button get the app
        // font later in this method, which overrides it.
        Typeface latoRegular = Font.LATO.getTypeface(dialogView.getContext(), FontWeight.REGULAR);
        forAllTextViews((ViewGroup) dialogView, textView -> textView.setTypeface(latoRegular));

        final Context context = getContext();
        FragmentActivity activity = getActivity();


        // The switch is set before its listener is attached further down, so this initial
        // setChecked neither writes a preference nor posts an event.
        SwitchCompat ttsEnabledSwitch = dialogView.findViewById(R.id.tts_switch);
        // Inside the article reader, an empty voice list shows the switch as unchecked and
        // disabled. The stored preference is left as it is.
        if (activity instanceof ArticleReaderActivity) {
            Voice[] knownVoices = TtsService.getVoices();
            final boolean isTtsAvailable = knownVoices.length != 0;
            ttsEnabledSwitch.setChecked(isTtsAvailable && isTtsEnabled(context));
            ttsEnabledSwitch.setEnabled(isTtsAvailable);
        } else {
            ttsEnabledSwitch.setChecked(isTtsEnabled(context));
        }

        // Snaps the stored size to the nearest table entry before stepping down. A stored 23 snaps
        // to 24, since ties go up, then steps to 22.
        dialogView.findViewById(R.id.text_size_decrease).setOnClickListener(view -> {
            int index = getClosestTextSizeIndex((float) getTextSize(context));
            // At the smallest entry the index stays at 0. The size is still rewritten and the
            // event still posts.
            index = Math.max(0, index - 1);
            setTextSize(textSizes[index]);
            postChangedEvent();
        });

        dialogView.findViewById(R.id.text_size_increase).setOnClickListener(view -> {
            int index = getClosestTextSizeIndex((float) getTextSize(context));
            // Capped at the last entry, 200.
            index = Math.min(index + 1, textSizes.length - 1);
            setTextSize(textSizes[index]);
            postChangedEvent();
        });

        dialogView.findViewById(R.id.line_height_decrease).setOnClickListener(view -> {
            // The raw sum is passed on; setLineSpacing clamps it to 1 through 3.
            setLineSpacing(getLineSpacing(context) - LINESPACING_STEP);
            postChangedEvent();
        });

        dialogView.findViewById(R.id.line_height_increase).setOnClickListener(view -> {
            setLineSpacing(getLineSpacing(context) + LINESPACING_STEP);
            postChangedEvent();
        });

        dialogView.findViewById(R.id.line_width_decrease).setOnClickListener(view -> {
            // Steps of 5 percentage points; setLineWidth clamps the result to 10 through 100.
            setLineWidth(getLineWidth(context) - 5);
            postChangedEvent();
        });

        dialogView.findViewById(R.id.line_width_increase).setOnClickListener(view -> {
            setLineWidth(getLineWidth(context) + 5);
            postChangedEvent();
        });

        // Tab switching fades the two indicators over 150 ms and swaps which settings container is
        // visible.
        dialogView.findViewById(R.id.setting_tab_button_text).setOnClickListener(view -> {
            dialogView.findViewById(R.id.setting_tab_indicator_text).animate()
                    .alpha(1f)
                    .setDuration(150);
            dialogView.findViewById(R.id.setting_tab_indicator_theme).animate()
                    .alpha(0f)
                    .setDuration(150);
            dialogView.findViewById(R.id.setting_tab_container_theme).setVisibility(View.GONE);
            dialogView.findViewById(R.id.setting_tab_container_text).setVisibility(View.VISIBLE);
        });

        dialogView.findViewById(R.id.setting_tab_button_theme).setOnClickListener(view -> {
            dialogView.findViewById(R.id.setting_tab_indicator_text).animate()
                    .alpha(0f)
                    .setDuration(150);
            dialogView.findViewById(R.id.setting_tab_indicator_theme).animate()
                    .alpha(1f)
                    .setDuration(150);
            dialogView.findViewById(R.id.setting_tab_container_text).setVisibility(View.GONE);
            dialogView.findViewById(R.id.setting_tab_container_theme).setVisibility(View.VISIBLE);
        });

        ttsEnabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // postChangedEvent is queued, so it runs after setTtsEnabled below has stored the new
            // value. The event therefore carries the new state, even though the call comes first.
            Dispatch.async.main(() -> postChangedEvent());
            setTtsEnabled(isChecked);
        });

        // Display mode buttons
        int currentTheme = getDisplayModeIndex(dialogView.getContext());
        // Each mode's button is painted in that mode's own colours as a preview. A click stores
        // the mode and repaints the dialog.
        for (final DisplayMode displayMode : DisplayMode.values()) {
            MaterialButton displayModeButton = dialogView.findViewById(displayMode.getButtonId());
            displayModeButton.setBackgroundColor(displayMode.getBackgroundColor());
            displayModeButton.setTypeface(latoRegular);
            displayModeButton.setTextColor(displayMode.getForegroundColor());
            displayModeButton.setOnClickListener(view -> {
                setDisplayModeIndex(displayMode.getIndex());
                postChangedEvent();
            });
        }

        // The app font replaces the Lato set earlier on these two labels and on the voice button
        // below.
        Typeface appFont = Font.app.getTypeface(dialogView.getContext(), FontWeight.REGULAR);
        ((TextView) dialogView.findViewById(R.id.tts_label)).setTypeface(appFont);
        ((TextView) dialogView.findViewById(R.id.tts_voice_label)).setTypeface(appFont);

        ttsButton = ((Button) dialogView.findViewById(R.id.tts_voice_button));

        TextView changeVoice = ((TextView) dialogView.findViewById(R.id.change_voice_button));
        // The link for changing the voice appears only when TtsConfig allows the voice selection
        // page.
        if (TtsConfig.isVoiceSelectPageEnabled()) {
            changeVoice.setVisibility(View.VISIBLE);
        } else {
            changeVoice.setVisibility(View.GONE);
        }
        // Masking with 0xffffff drops the alpha byte, and the format gives #RRGGBB. For example,
        // 0xFF3366CC becomes #3366CC, which is put into the string resource and parsed as HTML.
        changeVoice.setText(Html.fromHtml(getString(R.string.open_settings_to_change_voice, String.format("#%06X", (0xffffff & ContextCompat.getColor(changeVoice.getContext(), R.color.modal_dialog_link))))));
        changeVoice.setOnClickListener(v -> openTtsSettings());
        ttsButton.setTypeface(appFont);

        // setUpFontButtons must run before updateAppearance, because updateAppearance colours the
        // font buttons by walking the children of their container.
        updateIndicators();
        setUpFontButtons();
        updateAppearance(DisplayMode.fromIndex(currentTheme));
    }

    /**
     * Builds one button per font from two resource arrays that are matched by position. The
     * position becomes the stored font index.
     */
    private void setUpFontButtons() {
        LinearLayout fontContainer = dialogView.findViewById(R.id.font_buttons_container);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<String> fontFamilyNames = getFontFamilyNames();
        TypedArray fontFamilyIds = getFontFamilyIds();

        for (int i = 0; i < fontFamilyNames.size(); i++) {
            final int index = i;

            ViewGroup fontButtonAndText = (ViewGroup)
                    inflater.inflate(R.layout.font_button_layout, fontContainer, false);
            fontButtonAndText.setTag(index);

            TextView fontText = fontButtonAndText.findViewById(R.id.font_select_text);
            fontText.setText(fontFamilyNames.get(index));

            MaterialButton button = fontButtonAndText.findViewById(R.id.font_select_button);
            // 0 is the fallback when an entry is not a resource reference.
            int fontFamilyId = fontFamilyIds.getResourceId(index, 0);
            button.setTypeface(ResourcesCompat.getFont(fontText.getContext(), fontFamilyId));

            // Colours the tapped button right away, stores its index, repaints every font button
            // through updateFontButtons, then notifies listeners.
            button.setOnClickListener((view) -> {
                final DisplayMode displayMode = getDisplayMode(getContext());
                Preferences.setFontIndex(index);
                button.setBackgroundColor(displayMode.getAccentColor());
                button.setTextColor(displayMode.getAccentComplementaryColor());

                updateFontButtons(index);

                postChangedEvent();
            });

            fontContainer.addView(fontButtonAndText);
        }

        HorizontalScrollView fontButtonsScrollView = dialogView.findViewById(R.id.font_buttons_scrollview);
        // When the scroll view is wider than the row of buttons, it takes the row's layout params.
        if (fontButtonsScrollView.getWidth() > fontContainer.getWidth()) {
            fontButtonsScrollView.setLayoutParams(
                    (LinearLayout.LayoutParams) fontContainer.getLayoutParams());
        }
    }

    private List<String> getFontFamilyNames() {

        return Arrays.asList(getContext().getResources().getStringArray(R.array.article_fonts_display_name));
    }

    private TypedArray getFontFamilyIds() {
        return getContext().getResources().obtainTypedArray(R.array.article_fonts_id);
    }

    /**
     * Callback used by forAllTextViews for each TextView it finds.
     */
    public interface OnTextView {
        void onTextView(TextView textView);
    }

    /**
     * Walks the view tree depth first. Buttons are TextView subclasses, so they get the callback
     * too.
     */
    private void forAllTextViews(ViewGroup vg, OnTextView callback) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                callback.onTextView((TextView) child);
            } else if (child instanceof ViewGroup) {
                forAllTextViews((ViewGroup) child, callback);
            }
        }
    }

    /**
     * Scales only the alpha channel. An opaque colour with factor 0.85 gets alpha round(255 ×
     * 0.85) = 217.
     */
    public static int adjustAlpha(int color, float factor) {
        int a = Math.round(Color.alpha(color) * factor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    private int clamp(int n, int min, int max) {
        // Gives min for n below min and max for n above max; otherwise n is unchanged.
        return n < min ? min : n > max ? max : n;
    }

    /**
     * No clamping happens here; the callers pass entries from textSizes. apply() updates memory at
     * once and writes to disk in the background.
     */
    private void setTextSize(float textSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(SETTING_TEXT_SIZE, textSize);
        editor.apply();
        updateTextSizeIndicator(textSize);
    }

    private void setLineSpacing(float lineSpacing) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keeps the value between LINESPACING_MIN and LINESPACING_MAX, so 0.9 is stored as 1.0.
        if (lineSpacing < LINESPACING_MIN) lineSpacing = LINESPACING_MIN;
        if (lineSpacing > LINESPACING_MAX) lineSpacing = LINESPACING_MAX;
        editor.putFloat(SETTING_LINE_SPACING, lineSpacing);
        editor.apply();
        updateLineSpacingIndicator(lineSpacing);
    }

    private void setLineWidth(int lineWidth) {
        SharedPreferences.Editor editor = prefs.edit();
        lineWidth = clamp(lineWidth, 10, 100);
        editor.putInt(SETTING_LINE_WIDTH, lineWidth);
        editor.apply();
        updateLineWidthIndicator(lineWidth);
    }

    /**
     * The mode is stored before updateAppearance runs, because updateDisplayModeButtons reads the
     * selected mode back from preferences.
     */
    private void setDisplayModeIndex(int index) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTING_DISPLAY_MODE_INDEX, index);
        editor.apply();
        DisplayMode mode = DisplayMode.fromIndex(index);
        updateAppearance(mode);
    }

    private void setTtsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SETTING_TTSENABLED, enabled);
        editor.apply();
    }

    /**
     * The selected mode's button is disabled so it cannot be picked again, and gets an accent
     * outline. A stroke colour of 0 is transparent, which hides the outline on the others.
     */
    public void updateDisplayModeView(DisplayMode displayMode, boolean isSelected) {
        MaterialButton displayModeButton = dialogView.findViewById(displayMode.getButtonId());
        displayModeButton.setEnabled(!isSelected);
        displayModeButton.setStrokeColor(ColorStateList.valueOf(isSelected ? displayMode.getAccentColor() : 0));
    }

    /**
     * Repaints the dialog for the given mode: containers, tabs, stepper buttons, indicators, the
     * switch, and the mode and font buttons.
     */
    private void updateAppearance(DisplayMode displayMode) {
        // Colors
        dialogView.findViewById(R.id.setting_dialog_container).setBackgroundColor(displayMode.getDialogBackgroundColor());

        TextView tabText = ((TextView) dialogView.findViewById(R.id.setting_tab_button_text));
        tabText.setBackgroundColor(displayMode.getBarBackgroundColor());
        tabText.setTextColor(displayMode.getForegroundColor());

        TextView tabTheme = ((TextView) dialogView.findViewById(R.id.setting_tab_button_theme));
        tabTheme.setBackgroundColor(displayMode.getBarBackgroundColor());
        tabTheme.setTextColor(displayMode.getForegroundColor());

        dialogView.findViewById(R.id.setting_tab_indicator_text).setBackgroundColor(displayMode.getAccentColor());
        dialogView.findViewById(R.id.setting_tab_indicator_theme).setBackgroundColor(displayMode.getAccentColor());

        updateButtonColors((ImageButton) dialogView.findViewById(R.id.text_size_decrease), displayMode);
        updateButtonColors((ImageButton) dialogView.findViewById(R.id.text_size_increase), displayMode);
        updateButtonColors((ImageButton) dialogView.findViewById(R.id.line_height_decrease), displayMode);
        updateButtonColors((ImageButton) dialogView.findViewById(R.id.line_height_increase), displayMode);
        updateButtonColors((ImageButton) dialogView.findViewById(R.id.line_width_decrease), displayMode);
        updateButtonColors((ImageButton) dialogView.findViewById(R.id.line_width_increase), displayMode);
        ((TextView) dialogView.findViewById(R.id.text_size_indicator)).setTextColor(displayMode.getForegroundColor());
        ((TextView) dialogView.findViewById(R.id.line_height_indicator)).setTextColor(displayMode.getForegroundColor());
        ((TextView) dialogView.findViewById(R.id.line_width_indicator)).setTextColor(displayMode.getForegroundColor());
        ((TextView) dialogView.findViewById(R.id.tts_label)).setTextColor(displayMode.getForegroundColor());
        ((TextView) dialogView.findViewById(R.id.tts_voice_label)).setTextColor(displayMode.getForegroundColor());
        ((Button) dialogView.findViewById(R.id.tts_voice_button)).setTextColor(displayMode.getAccentColor());


        // Add a button color for thumb and track depending on whether the switch is checked or not
        DrawableCompat.setTintList(((SwitchCompat) dialogView.findViewById(R.id.tts_switch)).getThumbDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        displayMode.getAccentColor(),
                        Color.WHITE
                }
        ));
        // Track colours: when checked, the accent colour with alpha scaled to 0.85; otherwise a
        // fixed grey.
        DrawableCompat.setTintList(((SwitchCompat) dialogView.findViewById(R.id.tts_switch)).getTrackDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        adjustAlpha(displayMode.getAccentColor(), 0.85f),
                        Color.rgb(176, 175, 175)
                }
        ));

        // Reads the stored mode rather than the argument, so preferences must already hold it.
        updateDisplayModeButtons();
        updateFontButtons(Preferences.getFontIndex());
    }

    /**
     * MULTIPLY blends the bar colour into the existing background, and the icon is tinted with the
     * foreground colour.
     */
    private void updateButtonColors(ImageButton imageButton, DisplayMode displayMode) {
        imageButton.getBackground().setColorFilter(displayMode.getBarBackgroundColor(), PorterDuff.Mode.MULTIPLY);
        imageButton.setImageDrawable(tintDrawable(imageButton.getDrawable(), displayMode.getForegroundColor()));
    }

    private void updateDisplayModeButtons() {
        final Context context = getContext();
        final DisplayMode mode = getDisplayMode(context);
        for (DisplayMode displayMode : DisplayMode.values()) {
            boolean isSelected = (mode == displayMode);
            updateDisplayModeView(displayMode, isSelected);
        }
    }

    /**
     * The button at selectedFontIndex gets the accent colours and all others the bar colours. An
     * index outside the children leaves none highlighted.
     */
    private void updateFontButtons(int selectedFontIndex) {
        LinearLayout fontButtonsParent = dialogView.findViewById(R.id.font_buttons_container);
        for (int i = 0; i < fontButtonsParent.getChildCount(); i++) {
            final DisplayMode mode = getDisplayMode(getContext());
            MaterialButton fontButton = (MaterialButton) fontButtonsParent
                    .getChildAt(i)
                    .findViewById(R.id.font_select_button);
            TextView fontText = (TextView) fontButtonsParent.getChildAt(i)
                    .findViewById(R.id.font_select_text);

            int backgroundColor;
            int textColor;
            if (i == selectedFontIndex) {
                backgroundColor = mode.getAccentColor();
                textColor = mode.getAccentComplementaryColor();
            } else {
                backgroundColor = mode.getBarBackgroundColor();
                textColor = mode.getForegroundColor();
            }
            fontButton.setBackgroundColor(backgroundColor);
            fontButton.setTextColor(textColor);
            fontText.setTextColor(mode.getForegroundColor());
        }
    }

    /**
     * Returns null for a null drawable. Otherwise the drawable is wrapped to apply the tint
     * through DrawableCompat, then unwrapped.
     */
    private Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, color);
        return DrawableCompat.unwrap(wrapDrawable);
    }

    /**
     * Loads all three indicators from the stored values when the view is first set up.
     */
    private void updateIndicators() {
        Context context = getContext();
        updateTextSizeIndicator(getTextSize(context));
        updateLineSpacingIndicator(getLineSpacing(context));
        updateLineWidthIndicator(getLineWidth(context));
    }

    private void updateTextSizeIndicator(float textSize) {
        // Size relative to the default of 22, as a percentage rounded to the nearest 10. For
        // example, 28 gives 127.27, shown as 130%.
        float textSizeFactor = textSize / textSizes[TEXT_SIZE_DEFAULT_INDEX] * 100;
        ((TextView) dialogView.findViewById(R.id.text_size_indicator)).setText((int) (10 * Math.round(textSizeFactor / 10.0)) + "%");
    }

    /**
     * A multiplier of 1.3 gives round(13.0) = 13, shown as 130%. Float error such as 1.2999 still
     * rounds to 13.
     */
    private void updateLineSpacingIndicator(float lineSpacing) {
        // Round to nearest 10
        ((TextView) dialogView.findViewById(R.id.line_height_indicator)).setText((int) (10 * Math.round(10.0 * lineSpacing)) + "%");
    }

    /**
     * The stored integer is shown unchanged as a percentage.
     */
    private void updateLineWidthIndicator(int lineWidth) {
        ((TextView) dialogView.findViewById(R.id.line_width_indicator)).setText(lineWidth + "%");
    }

    /**
     * With no voice, or a system voice while attached to an activity, the button becomes a link
     * that opens TtsModalDialog. Otherwise it is inert and greyed. Its label is the voice name, or
     * a default string when the voice is null.
     */
    private void updateCurrentVoice(Voice voice) {
        FragmentActivity activity = getActivity();
        if (voice == null || (voice.isSystemVoice() && activity != null)) {
            ttsButton.setOnClickListener(v -> new TtsModalDialog().show(activity));
            ttsButton.setTextColor(ContextCompat.getColor(ttsButton.getContext(), R.color.modal_dialog_link));
            ttsButton.setClickable(true);
            ttsButton.setFocusable(true);
        } else {
            ttsButton.setOnClickListener(null);
            ttsButton.setTextColor(ContextCompat.getColor(ttsButton.getContext(), R.color.menu_item_textcolor_light));
            ttsButton.setClickable(false);
            ttsButton.setFocusable(false);
        }

        if (voice != null) {
            ttsButton.setText(voice.getName());
        } else {
            ttsButton.setText(R.string.tts_voice_button);
        }
    }


    /**
     * For sizes within the table, textSizes[lower] <= size <= textSizes[upper] holds while the
     * loop narrows the range, until the bounds are adjacent or meet on an exact match. Sizes below
     * 8 resolve to index 0, and sizes above 200 to the last index.
     */
    private static int getClosestTextSizeIndex(Float size) {
        // Non-recursive binary search
        int lower = 0;
        int upper = textSizes.length - 1;
        while (lower < upper - 1) {
            int mid = (lower + upper) / 2;
            if (size < textSizes[mid]) {
                upper = mid;
            } else if (size > textSizes[mid]) {
                lower = mid;
            } else {
                lower = mid;
                upper = mid;
                // just to break the while-loop
            }
        }
        int index = lower;
        // A tie picks the larger entry. For 23, lower holds 22 and upper holds 24, both 1 away, so
        // index 10 (24) is returned.
        if (Math.abs(size - textSizes[lower]) >= Math.abs(size - textSizes[upper])) {
            index = upper;
        }
        return index;
    }
}
