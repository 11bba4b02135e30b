package se.synenia.media.reader;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contentserver.ContentServer;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Runs the app under Robolectric against the content-server stand-in, which each test class starts
 * on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Points the app at the server, with its files folder mounted as on a device (Robolectric
     * gives it no state).
     */
    @Before
    public void pointAppAtServer() {
        Config.baseJsonRpcUrl = server.baseUrl();
        Config.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        ShadowEnvironment.setExternalStorageState(new File(StorageUtils.getRootDir()), Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs the main looper, while background threads work, until the condition holds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the launcher as the system does and waits for the start page to be built.
     */
    public static ActivityController<StartPageActivity> launch() {
        ActivityController<StartPageActivity> controller = Robolectric.buildActivity(StartPageActivity.class).setup();
        StartPageActivity activity = controller.get();
        idleUntil("the start page", () -> activity.findViewById(R.id.content_layout) != null
                && ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildCount() > 0);
        return controller;
    }

    /**
     * The texts of the shown text views below view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
