/*
 * Static helpers that build overview rows. createDisplayObjectsForIssue pairs each replica spread
 * with its issue, turns the first spread into a FirstPageItem and the rest into SpreadItems, and
 * attaches a bookmark and a selection flag to each. createFirstPage(InsertIssue) builds a single
 * first-page row from a thumbnail, naming it from TitleCache. A missing title becomes an empty
 * name everywhere.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.screens.replicaoverview.state.SpreadWithIdentifierItem;
import se.synenia.media.reader.utils.ArrayUtils;

public class ItemFactory {

    private static List<SpreadWithIdentifierItem> collectSpreads(IssueIdentifier identifier, Issue issue) {
        return ArrayUtils.convert(issue.getReplicaSpreads(),
                spread -> new SpreadWithIdentifierItem(identifier, issue, spread));
    }

    private static Bookmark createBookmark(IssueIdentifier identifier, String name) {
        return new Bookmark(name, identifier);
    }

    /**
     * selectedSpread is a position in the spread list, not a spread id. For example,
     * selectedSpread 2 selects the third spread, but only in the selected issue. selectedIssue
     * must be non-null, because equals is called on it below.
     */
    public static List<OverviewItem> createDisplayObjectsForIssue(Issue issue, IssueIdentifier selectedIssue,
        int selectedSpread, boolean showTitle) {
        List<SpreadWithIdentifierItem> list = collectSpreads(issue.getIdentifier(), issue);
        List<OverviewItem> items = new ArrayList<>();

        boolean isFirst = true;
        for (int i = 0; i < list.size(); i++) {
            SpreadWithIdentifierItem item = list.get(i);
            boolean isSelected = issue.getIdentifier().equals(selectedIssue) &&
                    selectedSpread == i;
            Bookmark bookmark;
            // In the selected issue, when it has two or more parts, each bookmark is named after
            // the part of its spread. Otherwise every bookmark carries the title name, which
            // collapses to one bookmark per issue after deduplication.
            if (selectedIssue.equals(item.issue.getIdentifier()) && item.issue.getParts().size() >= 2) {
                bookmark = createBookmark(item.issue.getIdentifier(),
                        item.spread.getPart());
            }
            else {
                bookmark = createBookmark(item.issue.getIdentifier(), safeTitleName(issue.getTitle()));
            }

            OverviewItem replicaOverviewItem;
            // Only the first spread becomes a FirstPageItem; every later spread becomes a
            // SpreadItem.
            if (isFirst) {
                replicaOverviewItem = createFirstPage(item, isSelected, bookmark, showTitle);
                isFirst = false;
            }
            else {
                replicaOverviewItem = createSpread(item, isSelected, bookmark);
            }
            items.add(replicaOverviewItem);
        }
        return items;
    }

    /**
     * Builds a standalone first-page row that is never selected, with page number 1, spread id -1
     * and the title shown. The title is looked up in TitleCache.
     */
    public static OverviewItem createFirstPage(InsertIssue issue) {
        Title title = TitleCache.getTitle(issue.getTitleId());
        Bookmark bookmark = createBookmark(issue.getIssueIdentifier(), safeTitleName(title));
        return new FirstPageItem(issue.getThumbnail(), issue.getIssueIdentifier(),
                safeTitleName(title), 1,bookmark, false, -1, true);
    }

    private static OverviewItem createFirstPage(SpreadWithIdentifierItem input,
                                                boolean isSelected, Bookmark bookmark, boolean showTitle) {
        // The thumbnail is the right-page image of the first spread, and the page number is that
        // spread's first page number.
        return new FirstPageItem(input.spread.getRightPageImageMedia(), input.issue.getIdentifier(),
                safeTitleName(input.issue.getTitle()),input.spread.getFirstPageNumber(), bookmark, isSelected,
                input.spread.getId(), showTitle);
    }

    private static OverviewItem createSpread(SpreadWithIdentifierItem input, boolean isSelected, Bookmark bookmark) {
        ReplicaSpread spread = input.spread;
        // A spread without a left or right page gets null media for that side; the diff compares
        // these with Objects.equals.
        Media leftImage = spread.getLeftPage() != null? spread.getLeftPage().getImageMedia() : null;
        Media rightImage = spread.getRightPage() != null? spread.getRightPage().getImageMedia() : null;
        return new SpreadItem(spread.getId(), spread.getFirstPageNumber(), spread.getLastPageNumber(),
                leftImage, rightImage,input.contextIssueIdentifier, bookmark,  isSelected);
    }

    /**
     * Returns an empty name for a null title, so item names and bookmark names are never null on
     * this path.
     */
    private static String safeTitleName(Title title) {
        if (title != null) {
            return title.getName();
        } else {
            return "";
        }
    }
}
