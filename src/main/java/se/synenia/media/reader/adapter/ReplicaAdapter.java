/*
 * Lays out a replica issue for a pager as a flat list of items: one item per page in single-page
 * mode or one per spread otherwise, followed by optional attachment items that group the issue's
 * insert issues into buckets. The constructor builds page and spread lists from the issue's
 * replica spreads. It then precomputes arrays that translate between page positions and spread
 * positions, and appends attachment items after the last page or spread. The other methods convert
 * between item, page, spread and attachment positions, or search items by printed page number or
 * spread id. Out-of-range input mostly gives -1 or null, and the search methods give 0 when
 * nothing matches.
 */
package se.synenia.media.reader.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.utils.ArrayUtils;

public class ReplicaAdapter {

    private static final String TAG = "ReplicaAdapter";


    /**
     * One pager entry: a page (page and its spread both set), a spread (only spread set) or an
     * attachment slot holding two lists of insert issues. The fields that are non-null decide the
     * type, and since all fields are final an item never changes kind.
     */
    public static class Item {

        public final ReplicaPage page;
        public final ReplicaSpread spread;
        public final List<InsertIssue> attachments1;
        public final List<InsertIssue> attachments2;
        public final Issue sourceIssue;
        public final IssueIdentifier mainIssueIdentifier;
        public final int position;
        public final int sourcePosition;

        public Item(IssueIdentifier mainIssueIdentifier, Issue sourceIssue, ReplicaPage page, ReplicaSpread spread, int position, int sourcePosition) {
            this.mainIssueIdentifier = mainIssueIdentifier;
            this.sourceIssue = sourceIssue;
            this.page = page;
            this.spread = spread;
            // Null attachment lists are what make isAttachment false for page and spread items.
            this.attachments1 = null;
            this.attachments2 = null;
            this.position = position;
            this.sourcePosition = sourcePosition;
        }

        public Item(IssueIdentifier mainIssueIdentifier, Issue sourceIssue, List<InsertIssue> attachments1, List<InsertIssue> attachments2, int position) {
            this.mainIssueIdentifier = mainIssueIdentifier;
            this.sourceIssue = sourceIssue;
            this.page = null;
            this.spread = null;
            // Both lists are copied into new ArrayLists, so later changes to the caller's lists do
            // not reach the item. Both are non-null here, which is what isAttachment tests.
            this.attachments1 = new ArrayList<>();
            this.attachments2 = new ArrayList<>();
            this.attachments1.addAll(attachments1);
            this.attachments2.addAll(attachments2);
            this.position = position;
            this.sourcePosition = 0;
        }

        public Item(IssueIdentifier mainIssueIdentifier, Issue sourceIssue, ReplicaSpread spread, int position, int sourcePosition) {
            this(mainIssueIdentifier, sourceIssue, null, spread, position, sourcePosition);
        }

        /**
         * True for any item carrying the given spread, including page items, because page items
         * also hold their spread. Attachment items never match.
         */
        public boolean equalsSpread(IssueIdentifier sourceIssueIdentifier, int spreadId) {
            if (spread == null) {
                return false;
            }
            if (!sourceIssue.getIdentifier().equals(sourceIssueIdentifier)) {
                return false;
            }
            return (spread.getId() == spreadId);
        }

        public List<InsertIssue> getAttachments1() {
            return attachments1;
        }

        public List<InsertIssue> getAttachments2() {
            return attachments2;
        }

        public IssueIdentifier getMainIssueIdentifier() {
            return mainIssueIdentifier;
        }

        public ReplicaPage getPage() {
            return page;
        }

        public int getPosition() {
            return position;
        }

        public Issue getSourceIssue() {
            return sourceIssue;
        }

        public int getSourcePosition() {
            return sourcePosition;
        }

        public ReplicaSpread getSpread() {
            return spread;
        }

        /**
         * Page is tested before spread because page items also carry their spread; with the checks
         * reversed, every page would report SPREAD. INVALID only arises when page, spread and both
         * lists are all null.
         */
        public ItemType getType() {
            if (isPage()) {
                return ItemType.PAGE;
            } else if (isSpread()) {
                return ItemType.SPREAD;
            } else if (isAttachment()) {
                return ItemType.ATTACHMENT;
            } else {
                return ItemType.INVALID;
            }
        }

        public boolean isAttachment() {
            return attachments1 != null || attachments2 != null;
        }

        public boolean isPage() {
            return page != null;
        }

        public boolean isSpread() {
            return spread != null;
        }
    }

    public enum ItemType {
        INVALID,
        PAGE,
        SPREAD,
        ATTACHMENT
    }

    public interface ItemPredicate {
        public boolean test(Item item);
    }

    /**
     * Page and spread items without attachments. These lists receive their own copies of the
     * element references, so appending attachments to items does not reach them.
     */
    private final List<Item> pages = new ArrayList<>();
    private final List<Item> spreads = new ArrayList<>();
    /**
     * spreadToPagePositions[s] is the position of the first page of spread s;
     * pageToSpreadPositions[p] is the position of the spread holding page p.
     */
    private final int[] spreadToPagePositions;
    private final int[] pageToSpreadPositions;
    /**
     * Index in items of the first attachment item, equal to the page or spread count. Every item
     * from here to the end is an attachment item.
     */
    private final int firstAttachmentItem;
    private final int attachmentBucketSize;
    /**
     * The same list object as allPages or allSpreads from the constructor, with attachment items
     * appended afterwards.
     */
    private List<Item> items;
    private final boolean singlePageMode;
    public Issue issue;
    public IssueIdentifier contextIssueIdentifier;

    public ReplicaAdapter(IssueIdentifier contextIssueIdentifier, Issue issue, boolean singlePageMode, int attachmentBucketSize) {
        this.contextIssueIdentifier = contextIssueIdentifier;
        this.issue = issue;
        this.singlePageMode = singlePageMode;
        this.attachmentBucketSize = attachmentBucketSize;

        if (issue != null) {
            List<Item> allPages = collectPages();
            List<Item> allSpreads = collectSpreads();

            pages.addAll(allPages);
            spreads.addAll(allSpreads);

            // items shares its list object with allPages or allSpreads, while pages and spreads
            // received copies above, so the attachments appended later show up only in items.
            if (singlePageMode) {
                items = allPages;
            } else {
                items = allSpreads;
            }

            // Maps spread positions to their first page position and every page position to its spread
            spreadToPagePositions = new int[allSpreads.size()];
            pageToSpreadPositions = new int[allPages.size()];
            // Example: spreads with 1, 2 and 2 pages give spreadToPagePositions [0, 1, 3] and
            // pageToSpreadPositions [0, 1, 1, 2, 2]. Each spread's pages are written when the loop
            // reaches the next spread, so the last spread is handled after the loop. The sum of
            // getPageCount over all spreads must equal the page count from collectPages; otherwise
            // the second array either overflows or keeps zero entries.
            int ii = 0;
            int jj = 0;
            Item lastItem = null;
            for (Item item : allSpreads) {

                if (lastItem == null) {
                    spreadToPagePositions[ii] = 0;
                } else {
                    // Running offset: the previous spread's first page plus that spread's page
                    // count.
                    spreadToPagePositions[ii] = spreadToPagePositions[ii - 1] + lastItem.spread.getPageCount();
                    for (int i = 0; i < lastItem.spread.getPageCount(); i++) {
                        pageToSpreadPositions[jj++] = ii - 1;
                    }
                }

                ii++;
                lastItem = item;
            }

            // Account for last spread
            if (lastItem != null) {
                // ii has run one past the last spread index, so it is stepped back to point at the
                // last spread.
                ii--;
                for (int i = 0; i < lastItem.spread.getPageCount(); i++) {
                    pageToSpreadPositions[jj++] = ii;
                }
            }

            // Taken before attachments are appended, so it equals the number of page or spread
            // items.
            firstAttachmentItem = items.size();

            // A bucket size of 0 or less disables attachments, leaving firstAttachmentItem equal
            // to items.size().
            if (attachmentBucketSize > 0) {
                items.addAll(collectAttachments(items.size()));
            }
        } else {
            // With no issue every list and array is empty, so every lookup gives its out-of-range
            // result.
            spreadToPagePositions = new int[0];
            pageToSpreadPositions = new int[0];
            items = new ArrayList<>();
            firstAttachmentItem = items.size();
        }
    }

    /**
     * Looks up cached issue info for the context issue first, and falls back to the issue's own
     * identifier only when the context has no cached entry. A cached context entry without insert
     * issues yields no attachments and does not try the fallback.
     */
    private List<Item> collectAttachments(int arrayPos) {
        IssueInfo issueInfo = IssueInfoCache.get(contextIssueIdentifier);
        if (issueInfo == null) {
            issueInfo = IssueInfoCache.get(issue.getIdentifier());
            if (issueInfo == null) {
                return Collections.emptyList();
            }
            return collectAttachments(issueInfo, arrayPos);
        } else {
            if (issueInfo.getInsertIssues().isEmpty()) {
                return Collections.emptyList();
            }
            return collectAttachments(issueInfo, arrayPos);
        }
    }

    private List<Item> collectAttachments(IssueInfo issueInfo, int arrayPos) {
        List<InsertIssue> attachments = issueInfo.getInsertIssues();
        if (attachments.isEmpty()) {
            return Collections.emptyList();
        }

        List<List<InsertIssue>> buckets = new ArrayList<>();
        List<InsertIssue> bucket;
        // The first bucket starts with an entry built from the issue info itself, so the issue
        // takes the first attachment slot ahead of its insert issues.
        List<InsertIssue> firstBucket = new ArrayList<>();
        firstBucket.add(new InsertIssue(issueInfo));
        bucket = firstBucket;

        // A bucket is closed as soon as it reaches attachmentBucketSize. Example: size 2 with
        // inserts a, b, c and d gives [issue, a], [b, c] and [d], and the trailing partial bucket
        // is kept by the check below. Because the issue entry is already in the first bucket, a
        // size of 1 still lets that bucket close holding two entries.
        for (InsertIssue attachment : attachments) {
            bucket.add(attachment);
            if (bucket.size() >= attachmentBucketSize) {
                buckets.add(bucket);
                bucket = new ArrayList<>();
            }
        }
        if (!bucket.isEmpty()) {
            buckets.add(bucket);
        }

        List<Item> attachmentsItems = new ArrayList<>();
        // Single-page mode makes one item per bucket with an empty second list. Spread mode pairs
        // consecutive buckets into one item, and the last item gets an empty second list when the
        // count is odd. Continuing the example, spread mode yields ([issue, a], [b, c]) and ([d],
        // []).
        if (singlePageMode) {
            for (List<InsertIssue> ats : buckets) {
                // Item positions continue from arrayPos, the number of page or spread items
                // already in items.
                Item item = new Item(contextIssueIdentifier, issue, ats, new ArrayList<>(), arrayPos + attachmentsItems.size());
                attachmentsItems.add(item);
            }
        } else {
            Iterator<List<InsertIssue>> iterator = buckets.iterator();
            while (iterator.hasNext()) {
                List<InsertIssue> ats1 = iterator.next();
                List<InsertIssue> ats2 = iterator.hasNext() ? iterator.next() : new ArrayList<>();
                Item item = new Item(contextIssueIdentifier, issue, ats1, ats2, arrayPos + attachmentsItems.size());
                attachmentsItems.add(item);
            }
        }

        return attachmentsItems;
    }

    private List<Item> collectPages() {
        // The one-element array lets the lambda advance a counter. Arguments are evaluated left to
        // right, so position and sourcePosition both receive the same index before the counter
        // moves on. The numbering runs across all spreads, so page positions are global.
        int[] idx = {0};
        List<Item> allPages = new ArrayList<>();
        for (ReplicaSpread replicaSpread : issue.getReplicaSpreads()) {
            allPages.addAll(ArrayUtils.convert(replicaSpread.getPages(), replicaPage -> new Item(contextIssueIdentifier, issue, replicaPage, replicaSpread, idx[0], idx[0]++)));
        }
        return allPages;
    }

    private List<Item> collectSpreads() {
        // Same counter pattern: one item per spread, numbered from 0 in the issue's spread order.
        int[] idx = {0};
        List<Item> allSpreads = new ArrayList<>();
        allSpreads.addAll(ArrayUtils.convert(issue.getReplicaSpreads(), replicaSpread -> new Item(contextIssueIdentifier, issue, replicaSpread, idx[0], idx[0]++)));
        return allSpreads;
    }

    // Finds the corresponding attachment-position for a position in items list
    public final int getAttachmentPosByItemPos(int itemPos) {

        // Validates the item-pos argument
        if (itemPos < 0 || itemPos >= items.size()) {
            return -1;
        }

        // Gets the item
        Item item = items.get(itemPos);

        // Checks if the item contains attachments
        if (!item.isAttachment()) {
            return -1;
        }

        // Counts the number of item before the specified item-pos that contains
        // attachments
        int count = 0;
        // Walks backwards over the attachment items before itemPos and counts their non-empty
        // lists; the count is the attachment position of this item's first list. Example in spread
        // mode, with firstAttachmentItem 5, item 5 ([issue, a], [b, c]) and item 6 ([d], []): item
        // 6 gives 2 and item 5 gives 0.
        int i = itemPos - 1;
        for (; i >= firstAttachmentItem; i--) {
            Item it = items.get(i);
            if (!it.isAttachment()) {
                break;
            }

            if (!it.attachments1.isEmpty()) {
                count++;
            }

            if (!it.attachments2.isEmpty()) {
                count++;
            }
        }

        return count;
    }

    public Item getItem(int itemPos) {
        if (itemPos >= 0 && itemPos < items.size()) {
            return items.get(itemPos);
        } else {
            return null;
        }
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Inverse of getAttachmentPosByItemPos: counts non-empty lists forward from
     * firstAttachmentItem and returns the item holding the list at attachmentPos. In the example
     * above, positions 0 and 1 both give 5, 2 gives 6 and 3 gives -1. It depends on every item
     * from firstAttachmentItem on being an attachment item, since page and spread items have null
     * lists.
     */
    public final int getItemPosByAttachmentPos(int attachmentPos) {

        // Validates the attachment position
        if (attachmentPos < 0 || firstAttachmentItem >= items.size()) {
            return -1;
        }

        int pos = 0;
        for (int i = firstAttachmentItem; i < items.size(); i++) {
            Item item = items.get(i);
            if (!item.attachments1.isEmpty()) {
                if (pos == attachmentPos) {
                    return i;
                }
                pos++;
            }
            if (!item.attachments2.isEmpty()) {
                if (pos == attachmentPos) {
                    return i;
                }
                pos++;
            }
        }

        return -1;
    }

    /**
     * In spread mode this is the spread holding the page, or -1 for an out-of-range page; in
     * single-page mode the page position is returned unchecked.
     */
    public final int getItemPosByPagePos(int pagePos) {
        return singlePageMode ? pagePos : getSpreadPos(pagePos);
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getPage(int pagePos) {
        if (pagePos >= 0 && pagePos < pages.size()) {
            return pages.get(pagePos);
        } else {
            return null;
        }
    }

    /**
     * Returns the first page item, in page order, that the predicate accepts, or null.
     */
    public Item getPage(ReplicaAdapter.ItemPredicate itemPredicate) {
        for (Item item : pages) {
            if (itemPredicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    // Returns index on spread
    public final int getPageIndexOnSpreadByPagePos(int pagePos) {

        // Validates the page position
        if (pagePos < 0 || pagePos >= pages.size()) {
            return -1;
        }

        // Example with spreads of 1, 2 and 2 pages: page 4 lies in spread 2, whose first page is
        // 3, so its index on the spread is 1.
        return pagePos - getPagePos(getSpreadPos(pagePos));
    }

    // Returns page's position
    public final int getPagePos(int spreadPos) {

        // Validates the position
        if (spreadPos < 0 || spreadPos >= spreadToPagePositions.length) {
            return -1;
        }

        return spreadToPagePositions[spreadPos];
    }

    // Returns page's position
    // pageIndexOnSpread: [0, 1, n-pagecount]
    public final int getPagePos(int spreadPos, int pageIndexOnSpread) {

        // Validates the position
        if (spreadPos < 0 || spreadPos >= spreadToPagePositions.length) {
            return -1;
        }

        // Only spreadPos is checked; pageIndexOnSpread is added as given, so an index past the
        // spread's last page yields a page position that belongs to a later spread.
        return spreadToPagePositions[spreadPos] + pageIndexOnSpread;
    }

    public final int getPagePosByItemPos(int itemPos) {

        // Validates the pos
        if (itemPos < 0 || itemPos >= items.size()) {
            return -1;
        }

        // Gets the item
        Item item = items.get(itemPos);

        // Checks if the item is an attachment
        if (item.isAttachment()) {
            return -1;
        }

        // In spread mode the item position is the spread position, so this gives that spread's
        // first page.
        return singlePageMode ? itemPos : getPagePos(itemPos);
    }

    // pageIndexOnSpread: [0, 1, n-pagecount]
    public final int getPagePosFromPageNr(int spreadPos, int pageIndexOnSpread) {

        // Validates the position
        if (spreadPos < 0 || spreadPos >= spreadToPagePositions.length) {
            return -1;
        }

        // Same arithmetic as getPagePos(int, int): the second argument is added as an offset
        // within the spread.
        return spreadToPagePositions[spreadPos] + pageIndexOnSpread;
    }

    /**
     * Returns the first item whose spread covers the printed page number; in single-page mode the
     * page item must also carry exactly that number. Attachment items are skipped. When nothing
     * matches it returns 0, which cannot be told apart from a match at item 0.
     */
    public final int getPosByPage(int pageNumber) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ReplicaPage eachPage = item.getPage();
            ReplicaSpread eachSpread = item.getSpread();
            if (eachSpread == null) {
                continue;
            }
            if (eachPage != null && eachPage.getPageNumber() != pageNumber) {
                continue;
            }
            if (pageNumber < eachSpread.getFirstPageNumber() || pageNumber > eachSpread.getLastPageNumber()) {
                continue;
            }

            return i;
        }

        return 0;
    }

    /**
     * The first pass needs both the spread id and the page number to match, as in
     * getPosByPage(int). The second pass falls back to the first item of that spread whatever the
     * page number, and 0 is returned when the spread id is unknown.
     */
    public final int getPosByPage(int spreadId, int pageNumber) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ReplicaPage eachPage = item.getPage();
            ReplicaSpread eachSpread = item.getSpread();
            if (eachSpread == null) {
                continue;
            }
            if (eachPage != null && eachPage.getPageNumber() != pageNumber) {
                continue;
            }
            if (eachSpread.getId() != spreadId) {
                continue;
            }
            if (pageNumber < eachSpread.getFirstPageNumber() || pageNumber > eachSpread.getLastPageNumber()) {
                continue;
            }

            return i;
        }

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ReplicaSpread eachSpread = item.getSpread();
            if (eachSpread == null) {
                continue;
            }
            if (eachSpread.getId() != spreadId) {
                continue;
            }

            return i;
        }

        return 0;
    }

    public boolean getSinglePageMode() {
        return singlePageMode;
    }

    public Item getSpread(int spreadPos) {
        if (spreadPos >= 0 && spreadPos < spreads.size()) {
            return spreads.get(spreadPos);
        } else {
            return null;
        }
    }

    public Item getSpread(ReplicaAdapter.ItemPredicate itemPredicate) {
        for (Item item : spreads) {
            if (itemPredicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    // Returns spread's position
    public final int getSpreadPos(int pagePos) {

        // Validates the position
        if (pagePos < 0 || pagePos >= pageToSpreadPositions.length) {
            return -1;
        }

        return pageToSpreadPositions[pagePos];
    }

    // Returns spread's position
    public final int getSpreadPosByItemPos(int itemPos) {

        // Validates the pos
        if (itemPos < 0 || itemPos >= items.size()) {
            return -1;
        }

        // Gets the item
        Item item = items.get(itemPos);

        // Checks if the item is an attachment
        if (item.isAttachment()) {
            return -1;
        }

        // Mirror of getPagePosByItemPos: in single-page mode the item is a page and is mapped to
        // its spread through pageToSpreadPositions.
        return singlePageMode ? getSpreadPos(itemPos) : itemPos;
    }

    // Returns spread's position
    public final int getSpreadPosBySpreadId(int spreadId) {
        // Linear search over spread items; an unknown id gives 0, the first spread, rather than
        // -1.
        for (int i = 0; i < spreads.size(); i++) {
            Item item = spreads.get(i);
            ReplicaSpread eachSpread = item.spread;
            if (eachSpread == null) {
                continue;
            }
            if (eachSpread.getId() != spreadId) {
                continue;
            }

            return i;
        }

        return 0;
    }

}
