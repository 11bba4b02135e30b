/*
 * Holds up to four ImageView slots of insert-issue thumbnails for one side of the attachments
 * spread. init copies the list, gives each used slot a box-shadow background, and posts one
 * AttachmentJob per attachment to ReplicaActivity. It also makes each slot open its issue on
 * click, unless that slot is the issue already being read. A job's callback moves to the main
 * thread, shows the bitmap and asks the parent fragment to lay out again. destroy removes pending
 * jobs whose insert issue appears in this view's list. The view's context must be a
 * ReplicaActivity.
 */
package se.synenia.media.reader.replica;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.job.FetchThumbnailJob;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.utils.analytics.Analytics;

public class ReplicaAttachmentsView extends LinearLayout {
    private ReplicaAttachmentsFragment parentFragment = null;

    /**
     * This is a private copy of the caller's list. destroy matches queued jobs against it.
     */
    private final List<InsertIssue> attachments = new ArrayList<>();

    public ReplicaAttachmentsView(Context context) {
        super(context, null);
    }

    public ReplicaAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ReplicaAttachmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void destroy() {
        BaseFragmentActivity activity = (ReplicaActivity)getContext();
        if (activity == null)
            return;

        // The first lambda selects the jobs to remove: an AttachmentJob whose insert-issue
        // identifier equals any attachment here. The second lambda does nothing.
        activity.removeFromActivityThread((Runnable job) -> {
                    if (!(job instanceof AttachmentJob))
                        return false;
                    AttachmentJob attachmentJob = (AttachmentJob)job;

                    IssueIdentifier insertIssueIdentifier = attachmentJob.insertIssue.getIssueIdentifier();
                    for (InsertIssue insertIssue : attachments)
                        if (insertIssue.getIssueIdentifier().equals(insertIssueIdentifier))
                            return true;
                    return false;
                },
                job -> {});
    }

    public void init(final IssueIdentifier sourceIssueIdentifier, final List<InsertIssue> attachments, ReplicaAttachmentsFragment parentFragment) {
        this.parentFragment = parentFragment;
        this.attachments.clear();
        if (attachments != null)
            this.attachments.addAll(attachments);

        ImageView slot1 = findViewById(R.id.slot1);
        ImageView slot2 = findViewById(R.id.slot2);
        ImageView slot3 = findViewById(R.id.slot3);
        ImageView slot4 = findViewById(R.id.slot4);

        final ImageView[] slots = {slot1, slot2, slot3, slot4};

        if (this.attachments.isEmpty()) {
            setVisibility(GONE);
        }
        else {
            ReplicaActivity activity = (ReplicaActivity)getContext();

            // Add attachments.
            int i = 0;
            for (final InsertIssue attachment : this.attachments) {
                // This assumes at most four attachments; a fifth would index past the slots array
                // and throw.
                ImageView slot = slots[i];

                // Shadow background, with a selection border on the source issue.
                int shadowRadius = ViewUtils.dpToPx(4);
                int spreadRadius = ViewUtils.dpToPx(4);
                BoxShadowDrawable.StandardAdapter adapter = new BoxShadowDrawable.StandardAdapter(0, shadowRadius, spreadRadius) {
                    @Override
                    public boolean[] queryEnabledSelectionEdges() {
                        // The selection border is enabled on all four edges only for the slot that
                        // shows the source issue.
                        boolean enable = sourceIssueIdentifier.equals(attachment.getIssueIdentifier());
                        selectionEdges[0] = enable;
                        selectionEdges[1] = enable;
                        selectionEdges[2] = enable;
                        selectionEdges[3] = enable;
                        return selectionEdges;
                    }
                    @Override
                    public boolean[] queryEnabledShadowEdges() {
                        shadowEdges[0] = true;
                        shadowEdges[1] = true;
                        shadowEdges[2] = true;
                        shadowEdges[3] = true;
                        return shadowEdges;
                    }
                };
                slot.setBackground(new BoxShadowDrawable(0xfff7f7f8, 0x40000000, 0xff4a90e2, adapter));

                // Incremented before posting the job, so after the loop i equals the number of
                // slots in use.
                ++i;

                // parentFragment is assigned before any job is posted, which the job's callback
                // relies on.
                activity.postAttachmentJob(new AttachmentJob(this, attachment, slot));

                // CLICK HANDLER

                if (!sourceIssueIdentifier.equals(attachment.getIssueIdentifier())) {
                    slot.setOnClickListener(view -> {
                        // The open and the analytics event are deferred until StartPageActivity
                        // resumes. Meanwhile the replica activity finishes right away.
                        StartPageActivity.runWhenResumed(() -> {
                            IssueDownloadService.IssueSpecifier service = IssueDownloadService.forIssue(activity.getContextIssueIdentifier(),
                                    attachment.getIssueIdentifier());
                            service.open();
                            Analytics.sendIssueOpen(activity, attachment.getIssueIdentifier(), "replica", "attachment");
                        });
                        activity.finish();
                    });
                }
            }
            // Unused slots are hidden. For example, with two attachments, slots 3 and 4 become
            // GONE.
            while (i < 4)
                slots[i++].setVisibility(GONE);
        }
    }

    // Helper Job to load attachments.
    public static class AttachmentJob extends FetchThumbnailJob {
        /**
         * The slot that receives the bitmap.
         */
        public ImageView target = null;

        public final InsertIssue insertIssue;
        /**
         * Requests a thumbnail bounded by 500×700 dp converted to pixels. The result callback is
         * posted to the main thread before it touches the ImageView, shows the slot and asks the
         * parent fragment for a full layout pass.
         */
        public AttachmentJob(final ReplicaAttachmentsView this_, final InsertIssue attachment, ImageView target) {
            super(attachment.getIssueIdentifier(), ViewUtils.dpToPx(500), ViewUtils.dpToPx(700), (key, bmp) -> {
                Dispatch.async.main(() -> {
                    // Send thumbnail bitmap directly to image view.
                    target.setImageBitmap(bmp);
                    target.setVisibility(VISIBLE);

                    this_.parentFragment.requestFullLayout();
                });
            }, attachment.getThumbnail());

            this.target = target;

            insertIssue = attachment;
        }

        /**
         * A failed fetch is ignored, and the slot keeps its shadow background without an image.
         */
        @Override
        public void onFailed() {

        }
    }
}
