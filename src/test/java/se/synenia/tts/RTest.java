/*
 * Checks under Robolectric that the generated R ids for one raw resource and three strings
 * resolve, through the app's Resources, to entry names equal to their field names.
 */
package se.synenia.tts;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    @Test
    public void fixedIdsNameTheirResources() {
        // getResourceEntryName throws Resources.NotFoundException for an unknown id, so a bad id
        // fails the test instead of giving a wrong name.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("talsyntessaknas", resources.getResourceEntryName(R.raw.talsyntessaknas));
        assertEquals("notification_standard_voice_chosen", resources.getResourceEntryName(R.string.notification_standard_voice_chosen));
        assertEquals("standard_voice_name", resources.getResourceEntryName(R.string.standard_voice_name));
        assertEquals("tts_missing", resources.getResourceEntryName(R.string.tts_missing));
    }
}
