/*
 * Settings screen for choosing which titles are downloaded automatically and whether mobile data
 * may be used for that. setupContent styles the views, loads titles in the background, works out
 * which are already saved, and builds a checkbox list on the main thread. While the screen is
 * open, checkbox changes only edit the in-memory titlesToRegister set, which is handed to
 * AutomaticDownloadManager in onDestroy; the mobile data switch writes its setting at once. The
 * main switch shows or hides the mobile data option, the counter and the list, and turning it off
 * unchecks every title.
 */
package se.synenia.media.reader.screens.settings.automaticdelete;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.TitleUtils;

import androidx.core.graphics.drawable.DrawableCompat;

public class AutomaticDownloadsActivity extends AppCompatActivity {
    private List<Title> titles;
    /**
     * Null until the background load finishes; onDestroy and the main switch listener treat null
     * as not loaded yet.
     */
    private Set<Integer> savedTitles;
    private LinearLayout titleListLayout;
    private AutomaticDownloadManager automaticDownloadManager = new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage()); // TODO: Dependency injection
    private TextView titleCounter;
    private SwitchCompat downloadSwitch;
    /**
     * Title ids handed to the manager in onDestroy. After loading, this is the same set object as
     * savedTitles, so edits here also show in savedTitles.
     */
    private Set<Integer> titlesToRegister = new HashSet<>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling. The top bar back button also calls this method, so
        // both ways out use the slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup activity layout
        setContentView(R.layout.automatic_downloads_layout);

        setupContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nothing is stored while the saved titles have not been loaded yet.
        if(savedTitles == null) {
            return;
        }

        // An empty selection unregisters automatic downloads instead of registering an empty set.
        if(titlesToRegister.isEmpty()) {
            automaticDownloadManager.unregisterAutomaticDownload();
        } else {
            automaticDownloadManager.registerAutomaticDownload(titlesToRegister);
        }
    }

    private Set<Integer> getSavedTitles() {
        // Keeps only offline ids that match a cached title. Example: offline ids {3, 7, 9} and
        // titles {3, 9, 12} give {3, 9}.
        Set<Integer> ids = automaticDownloadManager.getOfflineTitles();

        Set<Integer> savedTitles = new HashSet<>();
        for (Title title: titles) {
            if(ids.contains(title.getId())) {
                savedTitles.add(title.getId());
            }
        }

        return savedTitles;
    }

    private void hideMobileDataSwitch() {
        findViewById(R.id.mobile_data_container).setVisibility(View.GONE);

        // Remember to turn off mobile data!
        automaticDownloadManager.setSilentPushUseMobileData(false);
        SwitchCompat mobileDataSwitch = findViewById(R.id.mobile_data_switch);
        // Unchecking fires the switch listener, which writes false to the manager again if the
        // switch had been on.
        mobileDataSwitch.setChecked(false);
    }

    private void hideTitleCounter() {
        findViewById(R.id.titles_selected_container).setVisibility(View.GONE);
    }

    private void hideTitleList() {
        titleListLayout.setVisibility(View.GONE);
        // Let CheckBox call onCheckedChange listener for each item and clear titlesToRegister
        for (int i = 0; i < titleListLayout.getChildCount(); i++) {
            // Each row must be a LinearLayout with the CheckBox as child 0, as inflated in
            // setupTitleList; jumpDrawablesToCurrentState skips the uncheck animation.
            LinearLayout linearLayout = (LinearLayout) titleListLayout.getChildAt(i);
            CheckBox checkBox = (CheckBox) linearLayout.getChildAt(0);
            checkBox.setChecked(false);
            checkBox.jumpDrawablesToCurrentState();
        }
        // Also drops ids that have no checkbox row, such as titles hidden from the list.
        titlesToRegister.clear();
    }

    private void setStatusBarColor() {
        // The status bar uses the top bar colour darkened by 0.15.
        final int darkerTopBarColor = ColorUtils.darken(Preferences.getTopbarColor(), 0.15);
        Window window = getWindow();

        // Clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The window must draw system bar backgrounds without translucent status for
        // setStatusBarColor to show, so the flags change first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(darkerTopBarColor);
    }

    private void setupAutomaticDownloadSwitchListener() {
        downloadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Asks the manager for preselected titles only when nothing is selected and the
                // data has loaded; a non-empty selection is kept as it is.
                if(titlesToRegister.isEmpty() && savedTitles != null) {
                    syncWithPreselected();
                }
                showMobileDataSwitch();
                showTitleCounter();
                showTitleList();
            } else {
                // Turning the switch off also turns mobile data off and unchecks every title, so
                // onDestroy will then unregister.
                hideMobileDataSwitch();
                hideTitleCounter();
                hideTitleList();
            }
        });
    }

    private void setupContent() {
        // Configure view elements depending on these settings:
        Typeface typefaceReg = Font.LATO.getTypeface(this, FontWeight.REGULAR);
        Typeface typefaceBold = Font.LATO.getTypeface(this, FontWeight.BOLD);

        // Set Activity title
        TextView automaticDownloadHeader = findViewById(R.id.automatic_downloads_header);
        TextView automaticDownloadSub = findViewById(R.id.automatic_downloads_sub);
        automaticDownloadHeader.setTypeface(typefaceBold);
        automaticDownloadSub.setTypeface(typefaceReg);
        // Mobile data section
        TextView mobileDataHeader = findViewById(R.id.mobile_data_header);
        TextView mobileDataSub = findViewById(R.id.mobile_data_sub);
        mobileDataHeader.setTypeface(typefaceBold);
        mobileDataSub.setTypeface(typefaceReg);
        // Title counter
        titleCounter = findViewById(R.id.title_count_textview);
        titleCounter.setTypeface(typefaceReg);

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor();
        }

        titleListLayout = findViewById(R.id.automatic_download_title_list);

        // Style and setup top bar buttons
        ConstraintLayout bar = findViewById(R.id.download_top_bar);
        bar.setBackgroundColor(Preferences.getTopbarColor());
        View topBarBackButton = bar.findViewById(R.id.download_home_button);
        topBarBackButton.setOnClickListener(v -> onBackPressed());

        ColorStateList thumbStates;
        ColorStateList trackStates;

        // Color the automatic download switch
        downloadSwitch = findViewById(R.id.automatic_download_switch);
        int selectedThumbColor = DisplayMode.NORMAL.getAccentColor();
        thumbStates = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                selectedThumbColor,
                Color.WHITE
        });
        int darkerGrey = Color.rgb(176, 175, 175);
        trackStates = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                ColorUtils.setAlpha(DisplayMode.NORMAL.getAccentColor(),0.85f),
                darkerGrey
        });
        // A ColorStateList uses the first spec that matches, so the checked state is listed before
        // the empty spec, which matches every state.
        DrawableCompat.setTintList(downloadSwitch.getThumbDrawable(), thumbStates);
        DrawableCompat.setTintList(downloadSwitch.getTrackDrawable(), trackStates);

        // Color the mobile data switch
        SwitchCompat mobileDataSwitch = findViewById(R.id.mobile_data_switch);

        selectedThumbColor = DisplayMode.NORMAL.getAccentColor();
        thumbStates = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                selectedThumbColor,
                Color.WHITE
        });
        darkerGrey = Color.rgb(176, 175, 175);
        trackStates = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                ColorUtils.setAlpha(DisplayMode.NORMAL.getAccentColor(),0.85f),
                darkerGrey
        });
        DrawableCompat.setTintList(mobileDataSwitch.getThumbDrawable(), thumbStates);
        DrawableCompat.setTintList(mobileDataSwitch.getTrackDrawable(), trackStates);

        // Mobile data is written to the manager on every change, unlike title choices, which wait
        // for onDestroy.
        mobileDataSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> automaticDownloadManager.setSilentPushUseMobileData(isChecked));

        // Set the listener for the automatic downloads switch
        setupAutomaticDownloadSwitchListener();

        Dispatch.async.bg(() -> {
            // Setup data
            titles = new ArrayList<>(TitleCache.getTitles().values());
            TitleUtils.sortTitles(titles);
            savedTitles = getSavedTitles();
            titlesToRegister = savedTitles;

            Dispatch.async.main(() -> {
                // Setup the interface
                setupTitleList();
                // The counter shows the size of the loaded selection, for example 2 when two saved
                // ids match cached titles.
                titleCounter.setText(String.format(getString(R.string.automatic_downloads_titles_selected), titlesToRegister.size()));
                // With nothing saved the switch stays off, and the mobile data option and list are
                // not shown here.
                if(!savedTitles.isEmpty()) {
                    // The switch listener is already attached, so this call also runs it. Because
                    // the selection is non-empty it skips syncing and shows the counter too.
                    downloadSwitch.setChecked(true);

                    for (Integer id: savedTitles) {
                        CheckBox checkBox = titleListLayout.findViewById(id);
                        // No checkbox exists for titles left out of the list
                        if (checkBox != null) {
                            checkBox.setChecked(true);
                        }
                    }

                    showMobileDataSwitch();
                    showTitleList();
                }
            });
        });
    }

    private void setupTitleList() {
        // A single title gets no checkbox list at all. Titles hidden from automatic downloads are
        // skipped, so their ids never get a checkbox.
        if(titles.size() > 1) {
            // Create all checkboxes
            for (final Title title : titles) {
                if(!title.isVisibleInAutomaticDownloads()) {
                    continue;
                }

                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.download_title_container, titleListLayout, false);

                final CheckBox checkBox = layout.findViewById(R.id.checkbox);
                checkBox.setTypeface(Font.LATO.getTypeface(AutomaticDownloadsActivity.this, FontWeight.REGULAR));

                checkBox.setText(title.getName());
                // The checkbox id is the title id, so setupContent can find the box with
                // findViewById; the row's tag carries the same id for syncTitleCheckboxes.
                checkBox.setId(title.getId());


                if(savedTitles.contains(title.getId())) {
                    // This runs before the listener is attached, so preselection does not touch
                    // titlesToRegister or the counter.
                    checkBox.setChecked(true);
                }

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked) {
                        titlesToRegister.add(title.getId());
                    } else {
                        titlesToRegister.remove(title.getId());
                    }
                    // The counter is refreshed after each toggle from the current set size.
                    titleCounter.setText(String.format(getString(R.string.automatic_downloads_titles_selected), titlesToRegister.size()));
                });

                layout.setTag(title.getId());

                titleListLayout.addView(layout);
            }
        }
    }

    private void showMobileDataSwitch() {
        findViewById(R.id.mobile_data_container).setVisibility(View.VISIBLE);
        // This only turns the mobile data switch on; if the setting is off, the switch keeps its
        // current state.
        if(automaticDownloadManager.getSilentPushUseMobileData()) {
            SwitchCompat mobileDataSwitch = findViewById(R.id.mobile_data_switch);
            mobileDataSwitch.setChecked(true);
        }
    }

    private void showTitleCounter() {
        findViewById(R.id.titles_selected_container).setVisibility(View.VISIBLE);
    }

    private void showTitleList() {
        titleListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets each CheckBox with tag Title ID as checked if the Title ID tag is present in
     * titlesToRegister.
     */
    private void syncTitleCheckboxes() {
        for (int i = 0; i < titleListLayout.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) titleListLayout.getChildAt(i);
            Integer titleId = (Integer) linearLayout.getTag();
            boolean isChecked = titlesToRegister.contains(titleId);
            CheckBox checkBox = (CheckBox) linearLayout.getChildAt(0);
            // Each change fires the checkbox listener, which adds or removes the same id the set
            // already has or lacks, leaving the set unchanged.
            checkBox.setChecked(isChecked);
            checkBox.jumpDrawablesToCurrentState();
        }
    }

    private void syncWithPreselected() {
        // The manager syncs first, so the offline titles read next include its preselection.
        automaticDownloadManager.syncWithPreselected();
        savedTitles = getSavedTitles();
        titlesToRegister = savedTitles;
        syncTitleCheckboxes();
    }
}
