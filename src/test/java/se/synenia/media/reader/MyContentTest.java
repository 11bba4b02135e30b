package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * J6: an issue downloaded through the app shows in the My content tab, and is deleted from there
 * after the confirmation of J22 (ErrorDialogBuilder).
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyContentTest extends AppTestCase {

    private static Dialog confirmation(View deleteButton) {
        Dialog before = ShadowDialog.getLatestDialog();
        deleteButton.performClick();
        idleUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Delete the issue?", "The downloaded issue is removed from this device.", "Cancel", "OK"),
                texts(dialog.getWindow().getDecorView()));
        return dialog;
    }

    @Test
    public void downloadedIssueIsListedAndDeletedAfterConfirmation() {
        StartPageActivity activity = launch().get();
        View header = ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildAt(0);
        View download = header.findViewById(R.id.download_issue_button);
        idleUntil("the latest issue", () -> texts(header).contains("The Morning Post, No. 74.") && download.getVisibility() == View.VISIBLE);
        download.performClick();
        idleUntil("the download", () -> header.findViewById(R.id.issue_remove_download).getVisibility() == View.VISIBLE);

        ((TabLayout) activity.findViewById(R.id.start_page_tabs)).getTabAt(2).select();
        idleUntil("my content", () -> activity.findViewById(R.id.my_content_list) != null);
        RecyclerView list = activity.findViewById(R.id.my_content_list);
        idleUntil("the downloaded issue", () -> texts(list).contains("1 downloaded issue"));
        assertEquals("The Morning Post", texts(list).get(1));
        View delete = list.getChildAt(1).findViewById(R.id.download_button);

        // Cancel keeps the issue.
        Dialog dialog = confirmation(delete);
        dialog.findViewById(R.id.cancel_button).performClick();
        idleUntil("the dialog to close", () -> !dialog.isShowing());
        assertTrue(texts(list).contains("1 downloaded issue"));

        confirmation(delete).findViewById(R.id.ok_button).performClick();
        idleUntil("the deletion", () -> activity.findViewById(R.id.no_downloads_view).getVisibility() == View.VISIBLE);
        assertTrue(texts(list).contains("0 downloaded issues"));
        idleUntil("the issue's files to go", () -> !StorageUtils.issueExists(new IssueIdentifier(1, 1003)));
    }
}
