/*
 * Launches the start page under Robolectric with native graphics and closes the instructions. It
 * then prints the server's base URL, the tab names and the start page's texts, draws the whole
 * window into a bitmap and writes it to a PNG file.
 */
package se.synenia.media.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.synenia.media.reader.activity.StartPageActivity;

/**
 * The start command (see README): starts the content-server stand-in and the app's launcher under
 * Robolectric, prints what the start screen shows and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        StartPageActivity activity = launch().get();
        activity.startRemoveInstructionsFragmentFlow();
        idleUntil("the instructions to close", () -> activity.findViewById(R.id.instructions_container).getVisibility() != View.VISIBLE);

        TabLayout tabs = activity.findViewById(R.id.start_page_tabs);
        StringBuilder tabNames = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Joins the names with " | " and puts no separator before the first, so tabs A and B
            // give "A | B".
            tabNames.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Content server: " + server.baseUrl());
        System.out.println("Tabs: " + tabNames);
        System.out.println("Start page: " + texts(activity.findViewById(R.id.content_layout)));

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if the target folder is
        // missing, the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
