package se.synenia.media.reader.event.error;

import se.synenia.media.reader.model.IssueIdentifier;

/**
 * Posted when a media file of an issue could not be downloaded.
 */
public class IssueMediaDownloadFailedEvent {
    public final IssueIdentifier mIssueIdentifier;
    public final String mMediaChecksum;

    /**
     * The checksum names the one media file that failed within the identified issue.
     */
    public IssueMediaDownloadFailedEvent(IssueIdentifier issueIdentifier, String mediaChecksum) {
        mIssueIdentifier = issueIdentifier;
        mMediaChecksum = mediaChecksum;
    }
}
