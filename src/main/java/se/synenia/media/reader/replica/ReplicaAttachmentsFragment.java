/*
 * Shows the attachment thumbnails for one replica item as two strips, left and right, side by
 * side. Its state lives in a ReplicaPersistentMember taken from PersistentDataCache. That member
 * is filled by newInstance and init before a view exists, or rebuilt from the saved Bundle when
 * the system recreates the fragment. onCreateView inflates the layout, hands each strip its
 * attachment list, and sets the gap padding between them. Several lifecycle hooks and the
 * thumbnail callbacks all call requestFullLayout, which re-lays out the whole tree once images
 * arrive.
 */
package se.synenia.media.reader.replica;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import se.synenia.media.reader.R;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.utils.PersistentDataCache;

public class ReplicaAttachmentsFragment extends BaseFragment {
    private static final String TAG = ReplicaAttachmentsFragment.class.getSimpleName();

    private ReplicaPersistentMember persistentMember = null;

    private LinearLayout root = null;

    private ReplicaAttachmentsView leftAttachmentsView = null;
    private ReplicaAttachmentsView rightAttachmentsView = null;

    public static ReplicaAttachmentsFragment newInstance(ReplicaAdapter.Item sourceIssue, int scrollPosition, boolean setPageFlag) {
        ReplicaAttachmentsFragment f = new ReplicaAttachmentsFragment();
        f.init(sourceIssue, scrollPosition, setPageFlag);
        return f;
    }

    /**
     * Walks the view tree depth-first and requests layout on every node. GONE children and their
     * subtrees are skipped because they take no part in layout, while INVISIBLE ones are still
     * visited.
     */
    private void requestFullLayout(View view) {
        if (view == null)
            return;
        view.requestLayout();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; ++i) {
                View childView = viewGroup.getChildAt(i);
                if (childView.getVisibility() != View.GONE)
                    requestFullLayout(childView);
            }
        }
    }

    private void resetPadding() {
        if (leftAttachmentsView == null || rightAttachmentsView == null)
            return;
        // If one strip is hidden (it had no attachments), there is no gap to pad, so both paddings
        // are cleared.
        if (leftAttachmentsView.getVisibility() == View.GONE || rightAttachmentsView.getVisibility() == View.GONE) {
            leftAttachmentsView.setPadding(0, 0, 0, 0);
            rightAttachmentsView.setPadding(0, 0, 0, 0);
            return;
        }

        int largestImageHeight = Math.max(0, leftAttachmentsView.getMeasuredHeight());
        largestImageHeight = Math.max(largestImageHeight, rightAttachmentsView.getMeasuredHeight());

        // The padding scales with the taller strip. For example, a height of 1000 px gives
        // ceil(0.75) = 1 px. Before any measure pass both measured heights are 0, which gives 0.
        int boxShadowRadius = (int)Math.ceil(0.00075 * largestImageHeight);

        // Only the inner edges are padded, the right edge of the left strip and the left edge of
        // the right strip, so the space appears between them.
        leftAttachmentsView.setPadding(0, 0, boxShadowRadius, 0);
        rightAttachmentsView.setPadding(boxShadowRadius, 0, 0, 0);
    }

    @Override
    public void finalize() {
        // Drops this fragment's entries from PersistentDataCache when the object is finalized,
        // passing the fragment itself as the key.
        PersistentDataCache.removeMember(this);
    }

    /**
     * Any exception is logged and swallowed, which leaves persistentMember null; onCreateView then
     * falls back to the saved Bundle.
     */
    public void init(ReplicaAdapter.Item sourceIssue, int scrollPosition, boolean setPageFlag) {
        // Create persistent member.
        try {
            persistentMember = ReplicaPersistentMember.fromId(
                    sourceIssue.getMainIssueIdentifier(), sourceIssue.getPosition(), setPageFlag);
            persistentMember.setItem(sourceIssue);
            persistentMember.setScrollPosition(scrollPosition);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requestFullLayout(root);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.fragment_replica_attachments_spread, container, false);

            root = rootView.findViewById(R.id.replica_attachments_spread_root_layout);

            leftAttachmentsView = rootView.findViewById(R.id.left_attachments_page_view);
            rightAttachmentsView = rootView.findViewById(R.id.right_attachments_page_view);

            // Taken when the fragment was recreated without init; the member is looked up again
            // from the id stored in saved state.
            if (persistentMember == null)
                persistentMember = ReplicaPersistentMember.fromBundle(savedInstanceState);

            ReplicaAdapter.Item sourceIssue = persistentMember.getItem();
            // Without an item, the layout is returned with neither strip initialised.
            if (sourceIssue == null)
                return rootView;

            IssueIdentifier sourceIssueIdentifier = sourceIssue.getSourceIssue().getIdentifier();

            leftAttachmentsView.init(sourceIssueIdentifier, sourceIssue.getAttachments1(), this);
            rightAttachmentsView.init(sourceIssueIdentifier, sourceIssue.getAttachments2(), this);

            resetPadding();

            return rootView;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Returning null leaves the fragment with no view after an inflate or init failure.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each strip cancels its own thumbnail jobs that are still queued on the activity.
        if (leftAttachmentsView != null)
            leftAttachmentsView.destroy();
        if (rightAttachmentsView != null)
            rightAttachmentsView.destroy();

        System.gc();

        persistentMember = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        requestFullLayout(root);
    }

    /**
     * Public entry used by AttachmentJob once a thumbnail bitmap has been set.
     */
    public void requestFullLayout() {
        requestFullLayout(root);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        requestFullLayout(root);
    }
}
