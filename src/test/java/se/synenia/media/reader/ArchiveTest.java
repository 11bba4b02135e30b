/*
 * Drives the archive tab end to end against the content server: each test launches the start page,
 * closes the instructions, selects the archive tab and waits for the issue list before acting. The
 * helpers find views by the start of their visible text and climb from a text to the cell that is
 * tapped. Because server replies arrive on background threads, every step after an action waits
 * with idleUntil from the base class rather than asserting at once. The tests cover listing,
 * searching and opening hits, the title and date filters with the status filter's reset on
 * reconnect, the login prompt for a paid title, and retrying a failed search.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.dialog.LoginModalDialog;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.Preferences;

/**
 * The archive tab: the issues of the enabled titles, the search, the filters, the login prompt.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveTest extends AppTestCase {

    /**
     * Logs in through the app's own flow and waits until a token is stored in preferences, so a
     * later launch queries the archive as a subscriber; the wait watches the stored token, not any
     * view.
     */
    private static void login() {
        new UserManager().startLoginFlow("subscriber@example.com", "paper2025", false, null);
        idleUntil("the login", () -> !Preferences.getToken().isEmpty());
    }

    /**
     * Scans the activity's fragments on every call and returns null until the archive fragment
     * exists, which is why callers poll it inside idleUntil instead of keeping the result.
     */
    private static ArchiveFragment archive(StartPageActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArchiveFragment) {
                return (ArchiveFragment) f;
            }
        }
        return null;
    }

    /**
     * The instructions are closed and awaited before the tab is chosen; index 1 of the tabs is the
     * archive, and the returned view is the fragment's root once it has been created.
     */
    private static View openArchive(StartPageActivity activity) {
        activity.startRemoveInstructionsFragmentFlow();
        idleUntil("the instructions to close", () -> activity.findViewById(R.id.instructions_container).getVisibility() != View.VISIBLE);
        ((TabLayout) activity.findViewById(R.id.start_page_tabs)).getTabAt(1).select();
        idleUntil("the archive", () -> archive(activity) != null && archive(activity).getView() != null);
        return archive(activity).getView();
    }

    /**
     * Fills the search field and then fires the keyboard's search action on it, as pressing the
     * search key would; callers then wait for the hit count, since the results come from the
     * server later.
     */
    private static void search(View archive, String query) {
        EditText field = archive.findViewById(R.id.searchView);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The first text view below root whose text starts with text, or null. */
    private static View find(View root, String text) {
        // Depth first and in child order: a view is tested before its children, so with several
        // matches the earliest one wins, and the prefix test lets a short phrase stand for a whole
        // headline.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return root;
        }
        // The ViewGroup test sits in the loop condition, so a leaf that does not match falls
        // through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list cell that shows the text and returns the activity that opens. */
    private static Intent open(StartPageActivity activity, RecyclerView list, String text) {
        // Climbs the parent chain from the matched text view to the enclosing archive cell,
        // because the tap is made on that cell rather than on the text.
        View cell = find(list, text);
        while (cell.getId() != R.id.archive_cell_inner_holder) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        // The one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals, and the intent has to be kept from the very poll that
        // returned it.
        Intent[] started = new Intent[1];
        idleUntil("the reader for " + text, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listsIssuesSearchesAndOpensHits() {
        // Logged in before launch, so both titles are listed: six issues, the first five texts
        // being the hit count and then title and date of the two newest issues; the query then
        // narrows the list to three hits.
        login();
        StartPageActivity activity = launch().get();
        View archive = openArchive(activity);
        RecyclerView list = archive.findViewById(R.id.content_layout);
        idleUntil("the issues", () -> texts(list).contains("6 hits"));
        assertEquals(Arrays.asList("6 hits", "The Morning Post", "2025-03-15", "Business Weekly", "2025-03-10"),
                texts(list).subList(0, 5));
        assertEquals(View.VISIBLE, archive.findViewById(R.id.searchHolder).getVisibility());

        search(archive, "bank");
        idleUntil("the hits", () -> texts(list).contains("3 hits"));
        List<String> hits = texts(list);
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("Central bank holds rate at 2.5 percent", "MARKETS",
                "2025-02-24", "Page 3")));

        // An article hit opens the article reader with its issue and article ids, while a page hit
        // opens the replica at that page number.
        Intent article = open(activity, list, "Central bank holds rate");
        assertEquals(ArticleReaderActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(2002, article.getIntExtra("issue_id", 0));
        assertEquals(200201, article.getIntExtra("article_id", 0));
        Intent replica = open(activity, list, "Five years after the crisis");
        assertEquals(ReplicaActivity.class.getName(), replica.getComponent().getClassName());
        assertEquals(2001, replica.getIntExtra("issue_id", 0));
        assertEquals(3, replica.getIntExtra("arg_page_number", 0));
    }

    @Test
    public void filtersByTitleAndDate() throws IOException {
        // The status filter is set to DOWNLOADED before launch so that the reset on reconnect at
        // the end can be observed.
        Preferences.setArchiveFilterSelected(Preferences.StatusFilter.DOWNLOADED);
        StartPageActivity activity = launch().get();
        View archive = openArchive(activity);
        RecyclerView list = archive.findViewById(R.id.content_layout);
        idleUntil("the issues", () -> texts(list).contains("6 hits"));

        // Filter chips are found by label prefix, because their full text carries the current
        // value, as in the "Titles 1 selected" asserted below.
        find(archive.findViewById(R.id.filter_list), "Titles").performClick();
        FragmentManager dialogs = archive(activity).getChildFragmentManager();
        idleUntil("the titles sheet", () -> dialogs.findFragmentByTag("archive_titles") != null
                && find(dialogs.findFragmentByTag("archive_titles").getView(), "The Morning Post") != null);
        DialogFragment sheet = (DialogFragment) dialogs.findFragmentByTag("archive_titles");
        // Choosing one of the two titles halves the six issues to three, and the chip then reports
        // one selected.
        find(sheet.getView(), "The Morning Post").performClick();
        sheet.dismiss();
        idleUntil("the title filter", () -> texts(list).contains("3 hits"));
        assertTrue(texts(archive).toString(), texts(archive).contains("Titles 1 selected"));
        assertTrue(!texts(list).contains("Business Weekly"));

        find(archive.findViewById(R.id.filter_list), "From").performClick();
        idleUntil("the date picker", () -> dialogs.findFragmentByTag("archive_from_date") != null
                && dialogs.findFragmentByTag("archive_from_date").isResumed());
        View picker = dialogs.findFragmentByTag("archive_from_date").getView();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2025, 1, 1);
        // DatePicker months count from zero, so month 1 is the second month; saving that lower
        // bound leaves two issues of the chosen title.
        picker.findViewById(R.id.save_button).performClick();
        idleUntil("the date filter", () -> texts(list).contains("2 hits"));
        assertEquals(Arrays.asList("Titles 1 selected", "From 2025-02-01", "To yyyy-mm-dd", "Clear", "2 hits",
                "The Morning Post", "2025-03-15", "The Morning Post", "2025-02-15"), texts(archive));

        // When the network comes back, the archive shows all issues again.
        setOnline(false);
        // Losing the network alone leaves the stored filter as it was; only the broadcast sent on
        // coming back online turns it into ALL.
        assertEquals(Preferences.StatusFilter.DOWNLOADED, Preferences.getArchiveFilterSelected());
        setOnline(true);
        assertEquals(Preferences.StatusFilter.ALL, Preferences.getArchiveFilterSelected());
    }

    @Test
    public void promptsLoginWhenNoTitleIsSearchable() {
        // Not logged in, so this starts from the state where only the free title is searchable,
        // and the query gives zero hits.
        StartPageActivity activity = launch().get();
        View archive = openArchive(activity);
        RecyclerView list = archive.findViewById(R.id.content_layout);
        idleUntil("the issues", () -> texts(list).contains("6 hits"));

        // Logged out, the free title is still searchable: the query runs, with no prompt.
        search(archive, "bank");
        idleUntil("the hits", () -> texts(list).contains("0 hits"));

        // A paid title alone in the archive: the query prompts the login and keeps the list.
        TitleCache.getTitle(1).setVisibleInArchive(false);
        // The finally block shows the title in the archive again even when an assertion fails, so
        // later tests see both titles.
        try {
            TabLayout tabs = activity.findViewById(R.id.start_page_tabs);
            // Leaving the tab and selecting it again resumes the archive, so clearing the search
            // text lists the three issues of the paid title that is now alone.
            tabs.getTabAt(0).select();
            idleUntil("the start tab", () -> !archive(activity).isResumed());
            tabs.getTabAt(1).select();
            archive.findViewById(R.id.clear_search_text_button).performClick();
            idleUntil("the paid title's issues", () -> texts(list).contains("3 hits"));
            search(archive, "bank");
            View screen = activity.getWindow().getDecorView();
            idleUntil("the login prompt", () -> find(screen, "Log in or register to search the archive") != null);
            // The query does not replace the list: the three hits stay while a snackbar offers the
            // login, whose action button opens the login dialog.
            assertTrue(texts(list).contains("3 hits"));
            ((SnackbarContentLayout) find(screen, "Log in or register").getParent()).getActionView().performClick();
            idleUntil("the login dialog", () -> activity.getSupportFragmentManager()
                    .findFragmentByTag(LoginModalDialog.getStaticDialogTag()) != null);

            // Logged in, the same search runs on the titles the server now lists.
            View login = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginModalDialog.getStaticDialogTag())).getView();
            ((EditText) login.findViewById(R.id.username_input)).setText("subscriber@example.com");
            ((EditText) login.findViewById(R.id.password_input)).setText("paper2025");
            // The dialog disappearing marks a finished login; the same query is then expected to
            // return the headline.
            login.findViewById(R.id.login_button).performClick();
            idleUntil("the login", () -> activity.getSupportFragmentManager().findFragmentByTag(LoginModalDialog.getStaticDialogTag()) == null);
            search(archive, "bank");
            idleUntil("the hits", () -> texts(list).contains("Central bank holds rate at 2.5 percent"));
        } finally {
            TitleCache.getTitle(1).setVisibleInArchive(true);
        }
    }

    @Test
    public void retriesAFailedSearch() {
        login();
        StartPageActivity activity = launch().get();

        // A failed page shows a retry button, which loads it again.
        View archive = openArchive(activity);
        RecyclerView list = archive.findViewById(R.id.content_layout);
        idleUntil("the issues", () -> texts(list).contains("6 hits"));
        // Config is written out in full because the Robolectric annotation of the same name is
        // imported; the path the server does not serve makes the search fail, and restoring the
        // address before the retry lets it succeed with three hits.
        String url = se.synenia.media.reader.Config.baseJsonRpcUrl;
        se.synenia.media.reader.Config.baseJsonRpcUrl = url + "nowhere/";
        search(archive, "bank");
        idleUntil("the retry button", () -> archive.findViewById(R.id.retry_button) != null);
        se.synenia.media.reader.Config.baseJsonRpcUrl = url;
        archive.findViewById(R.id.retry_button).performClick();
        idleUntil("the hits", () -> texts(list).contains("3 hits"));
    }
}
