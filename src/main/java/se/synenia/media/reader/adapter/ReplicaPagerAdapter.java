/*
 * Shows an issue's replica content in a ViewPager, with one fragment per adapter position, and
 * maps between item, page, spread and attachment positions through a ReplicaAdapter it builds
 * itself. Pager callbacks share one lazily opened FragmentTransaction: instantiateItem and
 * destroyItem add and remove fragments in it, and finishUpdate commits it. The fragments array
 * tracks which positions currently hold a fragment. releaseMemory runs the same add and remove
 * path on the main thread to drop fragments far from the current item. No fragment state is saved
 * or restored.
 */
package se.synenia.media.reader.adapter;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.replica.ReplicaAttachmentsFragment;
import se.synenia.media.reader.replica.ReplicaPersistentMember;
import se.synenia.media.reader.replica.ReplicaSpreadFragment;
import se.synenia.media.reader.thread.Dispatch;

/**
 * Adapter for replica view.
 */
public class ReplicaPagerAdapter extends PagerAdapter {
    private static final String TAG = ReplicaPagerAdapter.class.getSimpleName();

    private final ReplicaActivity replicaActivity;
    private ReplicaAdapter replicaAdapter;

    /**
     * Fragments are added and removed through this manager, so it must be the one that owns the
     * pager's container.
     */
    private final FragmentManager fragmentManager;
    /**
     * Pending batch shared by instantiateItem, destroyItem and destroyFragments; null means no
     * batch is open, and the next call that needs one opens it.
     */
    @Nullable private FragmentTransaction currentTransaction = null;
    /**
     * The only fragment with menu visibility and user-visible hint turned on; set by
     * setPrimaryItem.
     */
    private Fragment currentPrimaryItem = null;

    /**
     * Keyed by adapter position: an entry is put when a fragment is instantiated and removed when
     * it is destroyed.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public ReplicaPagerAdapter(@NonNull FragmentManager fragmentManager, IssueIdentifier identifier,
                               Issue issue, ReplicaActivity replicaActivity, boolean singlePageMode) {
        this.fragmentManager = fragmentManager;
        this.replicaActivity = replicaActivity;

        // All position mapping below goes to this adapter, which also decides between single-page
        // and spread layout.
        replicaAdapter = new ReplicaAdapter(identifier, issue, singlePageMode, 4);
    }

    @Override
    public int getCount() {
        return replicaAdapter.getItemCount();
    }

    public ReplicaAdapter.Item getItem(int position) {
        return replicaAdapter.getItem(position);
    }

    public ReplicaAdapter.Item getSpread(int pageIndex) {
        return replicaAdapter.getSpread(pageIndex);
    }

    public ReplicaAdapter.Item getSpread(ReplicaAdapter.ItemPredicate predicate) {
        return replicaAdapter.getSpread(predicate);
    }

    public ReplicaAdapter.Item getPage(int pageIndex) {
        return replicaAdapter.getPage(pageIndex);
    }

    public ReplicaAdapter.Item getPage(ReplicaAdapter.ItemPredicate predicate) {
        return replicaAdapter.getPage(predicate);
    }

    public Fragment getExistingFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Returns the fragments in ascending position order, for example positions 7, 3 and 5 come
     * back as 3, 5 and 7.
     */
    public List<Fragment> getFragments() {
        List<Integer> posList = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            posList.add(fragments.keyAt(i));
        }

        Collections.sort(posList);

        // This local list shadows the field, which is why the field is read through
        // this.fragments.
        List<Fragment> fragments = new ArrayList<>();
        for (int pos : posList) {
            fragments.add(this.fragments.get(pos));
        }

        return fragments;
    }

    public final int getPagePos(int spreadPos) {
        return replicaAdapter.getPagePos(spreadPos);
    }

    public final int getPagePos(int spreadPos, int isRightPage) {
        return replicaAdapter.getPagePos(spreadPos, isRightPage);
    }

    public final int getPagePosFromSpreadId(int spreadId) {
        return replicaAdapter.getSpreadPosBySpreadId(spreadId);
    }

    public final int getSpreadPos(int pagePos) {
        return replicaAdapter.getSpreadPos(pagePos);
    }

    public final int getAttachmentPosByItemPos(int itemPos) {
        return replicaAdapter.getAttachmentPosByItemPos(itemPos);
    }

    public final int getItemPosByAttachmentPos(int attachmentPos) {
        return replicaAdapter.getItemPosByAttachmentPos(attachmentPos);
    }

    public final int getPagePosByItemPos(int itemPos) {
        return replicaAdapter.getPagePosByItemPos(itemPos);
    }

    public final int getItemPosByPagePos(int itemPos) {
        return replicaAdapter.getItemPosByPagePos(itemPos);
    }

    public final int getSpreadPosByItemPos(int itemPos) {
        return replicaAdapter.getSpreadPosByItemPos(itemPos);
    }

    public final int getPageIndexOnSpreadByPagePos(int pagePos) {
        return replicaAdapter.getPageIndexOnSpreadByPagePos(pagePos);
    }

    /**
     * Uses the same page-to-item mapping as getItemPosByPagePos.
     */
    public int getPosByPage(int page) {
        return replicaAdapter.getItemPosByPagePos(page);
    }

    public boolean getSinglePageMode() {
        return replicaAdapter.getSinglePageMode();
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // Fragments are added with container.getId(), so a container without an id could not host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fragment already held for this position is returned as it is, with no transaction.
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            return fragment;
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // New fragments start hidden from the menu and the user; setPrimaryItem turns that on only
        // for the fragment being shown.
        fragment = getFragment(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        fragments.put(position, fragment);
        // The add is only queued here and runs when finishUpdate commits the batch.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // The position is dropped from the array at once, even though the removal itself is
        // committed later.
        fragments.remove(position);
        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;

        // Nothing changes when the same fragment is set as primary again, so the hint is not
        // toggled off and on again.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (currentTransaction != null) {
            try {
                // Runs the batch synchronously, so the fragments' views exist by the time the
                // pager looks for them through isViewFromObject.
                currentTransaction.commitNowAllowingStateLoss();
            }
            catch (IllegalStateException e) {
                // A failed commit is ignored
            }
            // Cleared whether or not the commit succeeded, so the next update opens a new batch.
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page view belongs to a fragment only when it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Releases the fragments that are more than visibleSpreadCount positions away from the
     * current item, on the main thread.
     * @param container the ViewPager container used by the adapter.
     */
    public void releaseMemory(@NonNull ViewGroup container, int currentItem, int visibleSpreadCount) {
        // Posted to the main thread because it commits fragment transactions; the garbage
        // collection request follows the removals.
        Dispatch.async.main(() -> {
            destroyFragments(container, currentItem, visibleSpreadCount);
            java.lang.System.gc();
        });
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Position unchanged
        return -1;
    }

    /**
     * Destroys all fragments except the ones within visibleSpreadCount positions of position.
     * @param container the ViewPager container used by the adapter.
     */
    private void destroyFragments(@NonNull ViewGroup container, int position, int visibleSpreadCount) {
        // Any batch still pending is committed first, so its adds and removes are not mixed with
        // the removals below.
        if (currentTransaction != null) {
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }

        // Opened here so that each destroyItem call below queues into this one batch instead of
        // opening its own.
        currentTransaction = fragmentManager.beginTransaction();


        // The loop walks a copy because destroyItem removes entries from the field, which would
        // shift the indices used by keyAt.
        SparseArray<Fragment> fragments = getFragmentsCopy();

        for(int i = 0; i < fragments.size(); i++) {
            int currentPos = fragments.keyAt(i);
            // With position 10 and visibleSpreadCount 2, positions 8 through 12 are kept and
            // positions 7 and 13 are destroyed.
            if (currentPos != position && (currentPos < position - visibleSpreadCount
                    || currentPos > position + visibleSpreadCount)) {
                destroyItem(container, currentPos, fragments.get(currentPos));
            }
        }

        // The removals are committed with the same call finishUpdate uses, but unlike there a
        // failure here is not caught.
        currentTransaction.commitNowAllowingStateLoss();
        currentTransaction = null;
    }

    private Fragment getFragment(int position) {
        // Traced with currentItem 5: position 4 gives SCROLL_POS_RIGHT and position 6 gives
        // SCROLL_POS_LEFT; position 5 in spread mode gives RIGHT when the page index is 8 and LEFT
        // when it is 9.
        final int currentItem = replicaActivity.getCurrentItem();

        // 102 when paging backwards, 101 when paging forwards
        final int direction = position < currentItem || (position <= currentItem
                && !replicaAdapter.getSinglePageMode()
                && replicaActivity.getPageIndex() % 2 == 0)
                ? ReplicaPersistentMember.SCROLL_POS_RIGHT
                : ReplicaPersistentMember.SCROLL_POS_LEFT;

        Fragment fragment = null;
        // A fragment stored for this position is reinitialised with the current item and direction
        // instead of being replaced.
        if (fragments.size() > position) {
            fragment = fragments.get(position);
            if (fragment instanceof ReplicaSpreadFragment) {
                ((ReplicaSpreadFragment) fragment).init(replicaAdapter.getItem(position), direction);
            } else if (fragment instanceof ReplicaAttachmentsFragment) {
                ((ReplicaAttachmentsFragment) fragment).init(replicaAdapter.getItem(position),
                        direction, getSinglePageMode());
            }
        }

        if (fragment == null) {
            ReplicaAdapter.Item item = replicaAdapter.getItem(position);
            // Pages and spreads share the spread fragment; attachments get their own fragment,
            // which also takes the single-page flag.
            if (item.isPage() || item.isSpread()) {
                fragment = ReplicaSpreadFragment.newInstance(item, direction);
            } else if (item.isAttachment()) {
                fragment = ReplicaAttachmentsFragment.newInstance(item, direction, getSinglePageMode());
            }

            fragments.put(position, fragment);
        }

        return fragment;
    }

    private SparseArray<Fragment> getFragmentsCopy() {
        SparseArray<Fragment> copy = new SparseArray<>();
        for (int i = 0; i < fragments.size(); i++) {
            copy.put(fragments.keyAt(i), fragments.valueAt(i));
        }

        return copy;
    }
}
