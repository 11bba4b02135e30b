/*
 * Hosts the voice picker: it sets the screen layout and places a new VoiceSelectFragment in the
 * content container, which does all the listing and selection work.
 */
package se.synenia.media.reader.screens.voiceselect;

import android.os.Bundle;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;

import androidx.fragment.app.FragmentManager;

public class VoiceSelectActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_select);
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        fm.beginTransaction()
                  .replace(R.id.content, new VoiceSelectFragment())
                  .commit();
    }
}
