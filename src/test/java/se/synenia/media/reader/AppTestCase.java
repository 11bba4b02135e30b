package se.synenia.media.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        // One server serves every test of the class; it lives from the first test to the last.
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
        // baseUrl is the server's address without its last character, while baseJsonRpcUrl keeps
        // the whole address.
        Config.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        // Without this state the app would find its storage unmounted.
        ShadowEnvironment.setExternalStorageState(new File(StorageUtils.getRootDir()), Environment.MEDIA_MOUNTED);
    }

    /**
     * The files folder outlives the test here, and the next test class's server has another
     * address: the next test starts as a new install, with no stored config.
     */
    @After
    public void forgetStoredConfig() {
        StorageUtils.deleteAppConfig();
    }

    /**
     * Runs the main looper, while background threads work, until the condition holds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The wait is capped at 20 seconds; after that the assert fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The sleep gives background threads time to post their results between runs of
                // the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
        // One more run of the looper, so that tasks posted by the work that made the condition
        // true are done before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The device's network goes or comes back, and the system tells the app so; while it is gone
     * the server is out of reach too.
     */
    public static void setOnline(boolean online) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The port is taken from a socket that is closed when the try block ends, so nothing
        // listens there and requests to it fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.baseJsonRpcUrl = online ? server.baseUrl() : "http://localhost:" + closed.getLocalPort() + "/";
        }
        // The broadcast is sent after both the network info and the URL are set, so a receiver
        // sees the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the launcher as the system does and waits for the start page to be built.
     */
    public static ActivityController<StartPageActivity> launch() {
        ActivityController<StartPageActivity> controller = Robolectric.buildActivity(StartPageActivity.class).setup();
        StartPageActivity activity = controller.get();
        // The content layout may be missing or empty until the start page has been built.
        idleUntil("the start page", () -> activity.findViewById(R.id.content_layout) != null
                && ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildCount() > 0);
        return controller;
    }

    /**
     * The texts of the shown text views below view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are GONE or INVISIBLE are skipped together with their children. Empty texts
        // are skipped too.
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
