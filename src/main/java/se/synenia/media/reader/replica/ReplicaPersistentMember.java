/*
 * Holds per-item state, the adapter item and a scroll position, inside PersistentDataCache under a
 * ReplicaPersistentMemberId built from the main issue identifier, the item position and a page
 * flag. Every lookup with an equal id goes through ensureMember, so callers that build the same id
 * reach the member the cache holds for it. fromBundle rebuilds the id from saved state, and
 * saveInstanceState writes the id derived from the current item.
 */
package se.synenia.media.reader.replica;

import android.os.Bundle;

import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.utils.PersistentDataCache;

public class ReplicaPersistentMember {

    /**
     * These three scroll modes are distinct codes; a new member starts at center.
     */
    public static final int SCROLL_POS_CENTER = 100;
    public static final int SCROLL_POS_LEFT = 101;
    public static final int SCROLL_POS_RIGHT = 102;

    private ReplicaAdapter.Item item = null;
    private int scrollPos = SCROLL_POS_CENTER;

    public static ReplicaPersistentMember fromBundle(Bundle bundle) {
        return fromId(new ReplicaPersistentMemberId(bundle));
    }

    public static ReplicaPersistentMember fromId(IssueIdentifier identifier, int position, boolean isPage) {
        return fromId(new ReplicaPersistentMemberId(identifier, position, isPage));
    }

    public static ReplicaPersistentMember fromId(ReplicaPersistentMemberId memberId) {
        return PersistentDataCache.ensureMember(memberId, ReplicaPersistentMember.class);
    }

    /**
     * Returns null when there is no item or no main issue identifier. In that case
     * saveInstanceState writes nothing.
     */
    public ReplicaPersistentMemberId getId() {
        if (item == null)
            return null;
        IssueIdentifier mainIssueIdentifier = item.getMainIssueIdentifier();
        if (mainIssueIdentifier == null)
            return null;

        return new ReplicaPersistentMemberId(mainIssueIdentifier,
                item.getPosition(), item.isPage());
    }

    public ReplicaAdapter.Item getItem() {
        return item;
    }

    /**
     * Requires setItem to have been called first; with a null item this throws.
     */
    public int getItemPosition() {
        return item.getPosition();
    }

    public int getScrollPosition()
    {
        return scrollPos;
    }

    public void saveInstanceState(Bundle bundle) {
        if (getId() == null)
            return;
        getId().store(bundle);
    }

    public void setItem(ReplicaAdapter.Item item) {
        this.item = item;
    }

    public void setScrollPosition(int scrollPos)
    {
        this.scrollPos = scrollPos;
    }

}
