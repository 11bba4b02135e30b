/*
 * Robolectric tests that drive the article reader from sign-in to speech. Every test goes through
 * openReader, which logs in, opens an issue through the download service and builds the reader
 * from the intent the start page started. Each test then waits with idleUntil until content
 * appears. The helpers search the pager's attached pages, view trees and the fragment list, so
 * tests can act on headlines and widgets. The tests cover moving between articles, the template
 * web page and sharing, the slideshow, stored text settings, the missing speech engine, and
 * reading aloud paused and resumed by the media button, which reuses one service controller held
 * in a field.
 */
package se.synenia.media.reader.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import se.synenia.media.reader.AppTestCase;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.SlideshowActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.dialog.TtsModalDialog;
import se.synenia.media.reader.fragment.ArticleFragment;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.articlereader.SlideshowViewPager;
import se.synenia.media.reader.service.MediaButtonService;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.widget.ReaderTextView;

/**
 * The article reader with its slideshow, text settings and speech: the subscriber opens the paid
 * title's article issues the way the start page does.
 */
public class ArticleReaderTest extends AppTestCase {

    private static ArticleReaderActivity openReader(int issueId) {
        // The start page is kept because its shadow records the reader intent that nextStarted
        // later takes.
        StartPageActivity start = launch().get();
        // Each test is a new device; not asking politely lets the server log out the oldest one.
        new UserManager().startLoginFlow("subscriber@example.com", "paper2025", false, error -> { });
        // Waiting for a non-empty token means the login has finished before the issue is opened.
        idleUntil("the login", () -> !Preferences.getToken().isEmpty());
        // Opening the issue is what makes the start page start ArticleReaderActivity, which
        // nextStarted picks up below.
        IssueDownloadService.forIssue(new IssueIdentifier(2, issueId)).open();
        ArticleReaderActivity reader = Robolectric.buildActivity(ArticleReaderActivity.class,
                nextStarted(start, ArticleReaderActivity.class)).setup().get();
        // Both conditions are needed: an article id alone can come before the pager has text, and
        // page() would then find nothing.
        idleUntil("the first article", () -> reader.getCurrentArticleId() > 0
                && !texts(reader.findViewById(R.id.view_pager)).isEmpty());
        return reader;
    }

    private static Intent nextStarted(Activity activity, Class<?> started) {
        // A one-slot array carries the match out of the lambda, which cannot assign a local.
        Intent[] intent = new Intent[1];
        idleUntil(started.getSimpleName() + " to start", () -> {
            // getNextStartedActivity removes each intent it returns, so intents for other classes
            // are dropped while polling.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Implicit intents have no component and are skipped, as are activities of other
            // classes.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        return intent[0];
    }

    /**
     * The pager's page that shows the headline, or null.
     */
    private static View page(ArticleReaderActivity reader, String headline) {
        // Only pages the pager has attached are searched, so a headline on a page not yet created
        // gives null.
        ViewGroup pager = reader.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(headline)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match in
     * child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Fragment> T shown(ArticleReaderActivity reader, Class<T> type) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // Fragments without a view, not yet created or already torn down, are passed over.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void readsTheArticlesOfAPaidIssue() throws Exception {
        ArticleReaderActivity reader = openReader(2002);

        // The document (validated against the downloaded schema) with its short part inline.
        List<String> first = texts(page(reader, "Central bank holds rate at 2.5 percent"));
        assertTrue(first.containsAll(Arrays.asList("INTEREST RATES", "By Maria Lind", "The governor said inflation is close to the target.")));
        assertTrue(first.stream().anyMatch(text -> text.startsWith("Fact: the policy rate")));
        // The label shows the section in capitals, while the article list below shows it as
        // "Markets".
        assertEquals("MARKETS", ((TextView) reader.findViewById(R.id.section_name_label)).getText().toString());
        // The list flattens section headers and headlines into one ordered text list.
        assertEquals(Arrays.asList("Markets", "Central bank holds rate at 2.5 percent", "Bond yields edge higher",
                "Companies", "Battery plant secures new funding", "Retail chain to close 40 stores"),
                texts(reader.findViewById(R.id.article_list)));

        reader.findViewById(R.id.forward_button).performClick();
        assertEquals(200202, reader.getCurrentArticleId());
        assertNotNull(page(reader, "Bond yields edge higher"));

        // The mustache article, chosen in the article list, rendered from the downloaded template.
        ListView list = reader.findViewById(R.id.article_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Battery plant secures new funding")) {
                // The position adds the first visible index because a list only has children for
                // rows on screen; with row 0 visible and the match as child 4, position 4 is
                // clicked.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        assertEquals(200203, reader.getCurrentArticleId());
        // This article is drawn in ArticleFragment's web view rather than as pager text, so its
        // content is read from the last loadDataWithBaseURL call.
        idleUntil("the template page", () -> shown(reader, ArticleFragment.class) != null);
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(shown(reader, ArticleFragment.class).getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(html.data.contains("<h1>Battery plant secures new funding</h1>"));
        assertTrue(html.data.contains("<figcaption>The battery plant under construction.</figcaption>"));
        // The greedy leading pattern picks the src of the last img tag; with no img tag,
        // replaceAll leaves the whole markup unchanged.
        String image = html.data.replaceAll("(?s).*<img src=\"([^\"]*)\".*", "$1");
        // The relative src is resolved against the base URL, which must be an absolute file URI or
        // the File constructor throws.
        File imageFile = new File(new URI(html.baseUrl).resolve(image));
        assertTrue(new File(new URI(html.baseUrl).resolve("index.mustache")).exists());
        // The image file can arrive after the page has loaded, hence the wait.
        idleUntil("the article image", imageFile::exists);
        // A link in the page opens in the browser, and the page stays.
        WebView webView = shown(reader, ArticleFragment.class).getWebView();
        // True means the web view does not load the link itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/battery"));
        assertEquals("https://www.example.com/battery", shadowOf(reader).getNextStartedActivity().getDataString());

        reader.findViewById(R.id.rewind_button).performClick();
        // Two steps back from the third article lead to the first.
        reader.findViewById(R.id.rewind_button).performClick();
        assertEquals(200201, reader.getCurrentArticleId());

        // Share: the server makes a link to the article, handed to the share chooser.
        page(reader, "Central bank holds rate at 2.5 percent").findViewById(R.id.share_button).performClick();
        Intent[] chooser = new Intent[1];
        // The assignment inside the condition keeps the chooser intent while the wait is polled.
        idleUntil("the share chooser", () -> (chooser[0] = shadowOf(reader).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual send intent, whose text is the link the server made.
        String link = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Fetching the link proves it serves the article; try-with-resources closes the stream.
        try (InputStream in = new URL(link).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Central bank holds rate at 2.5 percent</h1>"));
        }
    }

    @Test
    public void anArticleImageOpensTheSlideshow() {
        ArticleReaderActivity reader = openReader(2003);
        reader.findViewById(R.id.forward_button).performClick();
        assertEquals(200302, reader.getCurrentArticleId());

        // The gallery is looked up on the second article's page, reached by the forward step
        // above.
        View gallery = find(page(reader, "Chip startup opens Nordic office"), SlideshowViewPager.class);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a swipe.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class,
                nextStarted(reader, SlideshowActivity.class)).setup().get();
        // Waits until the first ImageView in the slideshow pager has a drawable.
        idleUntil("the image", () -> find(slideshow.findViewById(R.id.view_pager), ImageView.class).getDrawable() != null);
        assertTrue(texts(slideshow.findViewById(R.id.view_pager)).stream()
                .anyMatch(text -> text.startsWith("A test board from the chip startup.")));
        slideshow.findViewById(R.id.close_button).performClick();
        // The close button finishes the slideshow activity.
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void textSettingsAreStoredAndRelayOutTheReader() {
        ArticleReaderActivity reader = openReader(2002);
        reader.findViewById(R.id.font_settings).performClick();
        // The dialog is added asynchronously and is found by its tag once it is in.
        idleUntil("the settings", () -> reader.getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG) != null);
        View settings = ((ReaderSettingsDialog) reader.getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG)).getView();
        TextView text = find(page(reader, "Central bank holds rate at 2.5 percent"), ReaderTextView.class);
        // The size is read before any change, so the wait below compares against the old size.
        float size = text.getTextSize();

        // One step up in size, the inverted display mode, and the font button of the third row,
        // index 2, checked at the end.
        settings.findViewById(R.id.text_size_increase).performClick();
        settings.findViewById(DisplayMode.INVERTED.getButtonId()).performClick();
        ((ViewGroup) settings.findViewById(R.id.font_buttons_container)).getChildAt(2).findViewById(R.id.font_select_button).performClick();
        idleUntil("the new text size", () -> text.getTextSize() > size);

        // A delta of 0 demands the stored float be exactly 24.
        assertEquals(24f, PreferenceManager.getDefaultSharedPreferences(reader).getFloat("text_size", 0), 0);
        assertEquals("110%", ((TextView) settings.findViewById(R.id.text_size_indicator)).getText().toString());
        // The cast needs the top bar's background to be a ColorDrawable; any other drawable
        // throws.
        assertEquals(DisplayMode.INVERTED.getBarBackgroundColor(), ((ColorDrawable) reader.findViewById(R.id.top_bar).getBackground()).getColor());
        assertEquals(DisplayMode.INVERTED.getForegroundColor(), text.getCurrentTextColor());
        assertEquals(2, Preferences.getFontIndex());
    }

    @Test
    public void withoutASpeechEngineTheVoiceButtonShowsWhereToGetOne() {
        // The engine never reports that it started: there is no voice.
        ArticleReaderActivity reader = openReader(2002);
        reader.findViewById(R.id.font_settings).performClick();
        idleUntil("the settings", () -> reader.getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG) != null);
        View settings = ((ReaderSettingsDialog) reader.getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG)).getView();
        // The switch stays disabled because the engine never called back with success.
        assertFalse(settings.findViewById(R.id.tts_switch).isEnabled());
        // The link to the voice selection stays hidden (TtsConfig), so nothing reaches it.
        assertEquals(View.GONE, settings.findViewById(R.id.change_voice_button).getVisibility());

        settings.findViewById(R.id.tts_voice_button).performClick();
        // The dialog is tagged with its class's simple name.
        idleUntil("the speech engine dialog", () -> reader.getSupportFragmentManager().findFragmentByTag(TtsModalDialog.class.getSimpleName()) != null);
        View dialog = reader.getSupportFragmentManager().findFragmentByTag(TtsModalDialog.class.getSimpleName()).getView();
        dialog.findViewById(R.id.google_tts_button).performClick();
        // The first button opens the store page of a speech engine.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts",
                shadowOf(reader).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.settings_button).performClick();
        // The second button opens the system's speech settings by action.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(reader).getNextStartedActivity().getAction());
    }

    @Test
    public void readsAloudAndTheMediaButtonPausesAndPlays() throws Exception {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ArticleReaderActivity reader = openReader(2003);
        // Reporting SUCCESS through the stored listener is what makes the engine ready, unlike the
        // test above where it never happens.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Robolectric's engine ends each sentence at once; the reader goes on with the next one,
        // and with the next article at the end of one, until the issue's last.
        reader.findViewById(R.id.play_button).performClick();
        // The wait is on the issue's final sentence, so it does not depend on how many sentences
        // come before it.
        idleUntil("the issue read aloud", () -> shadowOf(engine).getSpokenTextList().contains("Power prices in the north could rise as a result."));
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        // Reading starts with the section name, then the headline, then the body.
        assertEquals(Arrays.asList("Stock market", "Stocks rally on export data",
                "Shares rose across the board after exports grew more than expected."), spoken.subList(0, 3));
        assertTrue(spoken.contains("Chip startup opens Nordic office"));
        // The engine is expected to have been set to British English before speaking.
        assertEquals(new Locale("en", "GB"), shadowOf(engine).getCurrentLanguage());
        assertTrue(reader.isReading());

        pressMediaButton(reader);
        // One press pauses: the play button shows again and the engine is stopped.
        idleUntil("the pause", () -> !reader.isReading());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.play_button).getVisibility());
        assertTrue(shadowOf(engine).isStopped());

        pressMediaButton(reader);
        // A second press resumes; more spoken sentences than before show reading went on.
        idleUntil("the reading to go on", () -> reader.isReading() && shadowOf(engine).getSpokenTextList().size() > spoken.size());
    }

    /**
     * Held across presses and key events so the service is created once, and each start reaches
     * the same instance and its media session.
     */
    private ServiceController<MediaButtonService> mediaButtonService;

    /**
     * One press and release of the headset's play/pause button: the platform sends each to the
     * app's MediaButtonReceiver, which starts MediaButtonService with it, and hands the key to
     * the service's active media session. Robolectric has no media session service, so the test
     * hands it over.
     */
    private void pressMediaButton(Activity activity) throws Exception {
        // A real button sends a down event and then an up event, each a separate broadcast.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new MediaButtonReceiver().onReceive(activity.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            // getNextStartedService removes the start the receiver queued, so each event's start
            // is read once.
            Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(MediaButtonService.class.getName(), intent.getComponent().getClassName());
            if (mediaButtonService == null) {
                mediaButtonService = Robolectric.buildService(MediaButtonService.class, intent).create();
            }
            // Flags 0 and start id 1 deliver the intent to onStartCommand.
            MediaButtonService service = mediaButtonService.withIntent(intent).startCommand(0, 1).get();
            // The session is a private field read by reflection; renaming it makes
            // getDeclaredField throw NoSuchFieldException.
            Field session = MediaButtonService.class.getDeclaredField("mediaSession");
            session.setAccessible(true);
            // dispatchMediaButton is a non-public method of the platform MediaSession, reached by
            // reflection.
            Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
            dispatch.setAccessible(true);
            // The platform session inside the compat wrapper gets the key intent, with caller info
            // for package "android", pid 0 and uid 0.
            dispatch.invoke(((MediaSessionCompat) session.get(service)).getMediaSession(),
                    new MediaSessionManager.RemoteUserInfo("android", 0, 0), intent);
        }
    }
}
