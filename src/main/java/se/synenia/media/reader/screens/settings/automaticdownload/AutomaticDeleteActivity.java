/*
 * Lets the user pick after how many days downloaded issues are deleted automatically. onCreate
 * colours the top bar, sets the fonts, then adds one radio button per entry of DAY_CHOICES, each
 * tagged with its day count, and checks the one matching the stored setting. Checking another
 * button later stores that button's tag as the new setting.
 */
package se.synenia.media.reader.screens.settings.automaticdownload;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.Preferences;

/**
 * Settings screen for automatic deletion: downloaded issues older than the chosen number of days
 * are deleted by DeleteOldIssuesJob. -1 turns it off.
 */
public class AutomaticDeleteActivity extends AppCompatActivity {

    /**
     * The choices offered, in days; -1 is off. 7 is the default of Preferences.getAutoDeleteDays.
     */
    private static final int[] DAY_CHOICES = {-1, 1, 3, 7, 14, 30};

    /**
     * The slide animation is set after super has finished the screen, so it replaces the default
     * exit; the top bar's back button also comes through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_delete);

        findViewById(R.id.automatic_delete_top_bar).setBackgroundColor(Preferences.getTopbarColor());
        findViewById(R.id.automatic_delete_back_button).setOnClickListener(v -> onBackPressed());

        Typeface typefaceReg = Font.LATO.getTypeface(this, FontWeight.REGULAR);
        ((TextView) findViewById(R.id.automatic_delete_header)).setTypeface(Font.LATO.getTypeface(this, FontWeight.BOLD));
        ((TextView) findViewById(R.id.automatic_delete_sub)).setTypeface(typefaceReg);

        RadioGroup choices = findViewById(R.id.automatic_delete_choices);
        // When the stored value is not one of DAY_CHOICES, no button starts checked.
        int selectedDays = Preferences.getAutoDeleteDays();
        for (int days : DAY_CHOICES) {
            RadioButton button = new RadioButton(this);
            // A generated id is needed because the group checks buttons, and later finds the
            // checked one, by id.
            button.setId(View.generateViewId());
            button.setTag(days);
            button.setTypeface(typefaceReg);
            // The day count is both the plural quantity and the format argument, so 3 picks the
            // form for three and shows 3.
            button.setText(days == -1 ? getString(R.string.status_off)
                    : getResources().getQuantityString(R.plurals.days, days, days));
            choices.addView(button);
            if (days == selectedDays) {
                choices.check(button.getId());
            }
        }

        // Set after the loop, so the initial check above does not store the value again; the tag
        // read back is the boxed day count set in the loop.
        choices.setOnCheckedChangeListener((group, checkedId) ->
                Preferences.setAutoDeleteDays((Integer) group.findViewById(checkedId).getTag()));
    }
}
