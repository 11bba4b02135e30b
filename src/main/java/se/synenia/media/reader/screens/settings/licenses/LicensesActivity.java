/*
 * Shows the licences screen: onCreate colours the top bar, wires its back button and sets the
 * header and body fonts, and leaving the screen plays a slide animation.
 */
package se.synenia.media.reader.screens.settings.licenses;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.Preferences;

/**
 * Settings screen that shows the licences of the open source software the app uses.
 */
public class LicensesActivity extends AppCompatActivity {

    /**
     * Reached both by the system back action and by the bar's back button, so either way out plays
     * the same animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        findViewById(R.id.licences_top_bar).setBackgroundColor(Preferences.getTopbarColor());
        findViewById(R.id.licences_back_button).setOnClickListener(v -> onBackPressed());

        TextView header = findViewById(R.id.licences_header);
        TextView body = findViewById(R.id.licences_body);
        header.setTypeface(Font.LATO.getTypeface(this, FontWeight.BOLD));
        body.setTypeface(Font.LATO.getTypeface(this, FontWeight.REGULAR));
    }
}
