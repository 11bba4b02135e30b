/*
 * Converts issue-related transfer objects from the prenly API model into the reader's model
 * classes: issue lists, single issues with parts, thumbnails and related issues, issue metadata
 * with teasers, and videos. Each single-item method returns null for a null input, and each method
 * taking a List returns null for a null list. Nested values are built by calling sibling methods
 * here; for example, convertIssueInfo uses convertToMedia, convertToIssueParts and
 * convertIssueSummarys. Only convertIssueCollection and convertIssueInfos strip null entries from
 * their results.
 */
package se.synenia.media.reader.api.rest.converters;

import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.api.jsonrpc.archive.IssueCollectionResult;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Teaser;
import se.synenia.media.reader.model.Video;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.IssueListTO;
import se.synenia.prenlyapi.api.model.IssueMetaDataTO;
import se.synenia.prenlyapi.api.model.IssuePartTO;
import se.synenia.prenlyapi.api.model.IssueSummaryTO;
import se.synenia.prenlyapi.api.model.IssueTO;
import se.synenia.prenlyapi.api.model.TeaserTO;
import se.synenia.prenlyapi.api.model.ThumbnailTO;
import se.synenia.prenlyapi.api.model.VideoTO;

public class IssueInfoConverter {

    /**
     * The thumbnail becomes Media through convertToMedia, so a missing thumbnail leaves the media
     * null.
     */
    public static InsertIssue convertInsertIssue(IssueSummaryTO issueInfo) {
        return issueInfo == null ? null : new InsertIssue(issueInfo.getTitleId(), issueInfo.getIssueId(),
                issueInfo.getIssueName(), issueInfo.getPublicationDate(), convertToMedia(issueInfo.getThumbnail()));
    }

    /**
     * Returns null only for a null IssueListTO. The issue list inside it is handed to
     * ArrayUtils.convert without its own null check.
     */
    public static IssueCollectionResult convertIssueCollection(IssueListTO issueCollection) {
        if (issueCollection == null) {
            return null;
        }

        List<IssueInfo> issues = ArrayUtils.convert(issueCollection.getIssues(), IssueInfoConverter::convertIssueInfo);
        // Removes every null entry before the size is read, so the count given to
        // IssueCollectionResult matches the list. For example, three entries with one null give a
        // count of two.
        issues.removeAll(Collections.singleton((null)));
        return new IssueCollectionResult(issues, issues.size());
    }

    /**
     * Builds an IssueInfo from the issue's own fields plus its converted thumbnail and parts. Both
     * mainIssues and insertIssues go through the same summary conversion.
     */
    public static IssueInfo convertIssueInfo(IssueTO issueInfo) {
        return issueInfo == null ? null :
                new IssueInfo(issueInfo.getId(), issueInfo.getTitleId(),
                        issueInfo.getName(), issueInfo.getSlug(), issueInfo.getPublicationDate(),
                        issueInfo.getLastModified(), convertToMedia(issueInfo.getThumbnail()),
                        convertToIssueParts(issueInfo.getParts()),
                        convertIssueSummarys(issueInfo.getMainIssues()),
                        convertIssueSummarys(issueInfo.getInsertIssues()));
    }

    public static List<IssueInfo> convertIssueInfos(List<IssueTO> issueInfos) {
        if (issueInfos == null) {
            return null;
        }

        List<IssueInfo> issueInfoList = ArrayUtils.convert(issueInfos, IssueInfoConverter::convertIssueInfo);
        issueInfoList.removeAll(Collections.singleton(null));
        return issueInfoList;
    }

    /**
     * Unlike convertIssueInfos, this method leaves null entries in the returned list.
     */
    public static List<InsertIssue> convertIssueSummarys(List<IssueSummaryTO> issueSummarys) {
        if (issueSummarys == null) {
            return null;
        }

        List<InsertIssue> insertIssues =
                ArrayUtils.convert(issueSummarys, IssueInfoConverter::convertInsertIssue);
        return insertIssues;
    }

    /**
     * Keeps the label, article count and description as they are and converts only the teaser
     * list. The teaser list is passed to ArrayUtils.convert without a null check of its own.
     */
    public static IssueMetaData convertToIssueMetaData(IssueMetaDataTO issueMetaData) {
        if (issueMetaData == null) {
            return null;
        }

        List<Teaser> teasers =
                ArrayUtils.convert(issueMetaData.getTeasers(), IssueInfoConverter::convertToTeaser);

        return new IssueMetaData(teasers, issueMetaData.getIssueLabel(), issueMetaData.getArticleCount(),
                issueMetaData.getIssueDescription());
    }

    public static IssuePart convertToIssuePart(IssuePartTO issuePart) {
        return issuePart == null ? null :
                new IssuePart(issuePart.getId(), issuePart.getName(), convertToMedia(issuePart.getThumbnail()));
    }

    public static List<IssuePart> convertToIssueParts(List<IssuePartTO> issueParts) {
        return issueParts == null ? null : ArrayUtils.convert(issueParts, IssueInfoConverter::convertToIssuePart);
    }

    /**
     * Only the checksum is carried over. The other two Media arguments are always fixed at null
     * and 0L.
     */
    public static Media convertToMedia(ThumbnailTO thumbnailTO) {
        return thumbnailTO == null ? null : new Media(thumbnailTO.getChecksum(), null, 0L);
    }

    public static List<Media> convertToMedias(List<ThumbnailTO> thumbnails) {
        return thumbnails == null ? null : ArrayUtils.convert(thumbnails, IssueInfoConverter::convertToMedia);
    }

    public static Teaser convertToTeaser(TeaserTO teaser) {
        return teaser == null ? null : new Teaser(teaser.getArticleId(), teaser.getHeadline());
    }

    /**
     * Copies hash, video URL, embed code, image URL, page URL and provider, in that constructor
     * order.
     */
    public static Video convertToVideo(VideoTO video) {
        return video == null ? null :
                new Video(video.getHash(), video.getVideoUrl(), video.getEmbedCode(), video.getImageUrl(),
                        video.getPageUrl(), video.getProvider());
    }

    public static List<Video> convertToVideos(List<VideoTO> videos) {
        return videos == null ? null : ArrayUtils.convert(videos, IssueInfoConverter::convertToVideo);
    }
}
