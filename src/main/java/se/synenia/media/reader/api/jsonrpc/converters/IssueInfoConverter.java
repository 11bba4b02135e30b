/*
 * Turns Prenly API transfer objects for issues, issue parts, thumbnails, teasers and videos into
 * the reader's model types. Every method is a static, stateless mapper that returns null for null
 * input. The list methods pass their list to ArrayUtils.convert with the matching single-item
 * mapper. convertIssueInfo is the hub: it nests the thumbnail, part and summary mappers.
 * convertIssueCollection and convertIssueInfos run it over a list and then drop the null results.
 */
package se.synenia.media.reader.api.jsonrpc.converters;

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
     * Maps a summary of a main or insert issue. Its thumbnail goes through convertToMedia, so a
     * missing thumbnail gives a null Media rather than an error.
     */
    public static InsertIssue convertInsertIssue(IssueSummaryTO issue) {
        if (issue == null) {
            return null;
        }
        return new InsertIssue(issue.getTitleId(), issue.getIssueId(), issue.getIssueName(), issue.getPublicationDate(),
                convertToMedia(issue.getThumbnail()));
    }

    public static IssueCollectionResult convertIssueCollection(IssueListTO issueListTO) {
        if (issueListTO == null) {
            return null;
        }
        List<IssueInfo> issues = ArrayUtils.convert(issueListTO.getIssues(), IssueInfoConverter::convertIssueInfo);
        // Drops every null entry, which convertIssueInfo yields for null elements; this needs the
        // list from ArrayUtils.convert to accept removal.
        issues.removeAll(Collections.singleton(null));
        // The count is taken after the nulls are removed, so it matches the list: five TOs of
        // which two are null give a list of three and a count of three.
        return new IssueCollectionResult(issues, issues.size());
    }

    /**
     * Main and insert issues both go through convertIssueSummarys, so their lists keep any null
     * summaries; only the outer issue lists are cleaned.
     */
    public static IssueInfo convertIssueInfo(IssueTO issue) {
        if (issue == null) {
            return null;
        }
        return new IssueInfo(
                issue.getId(),
                issue.getTitleId(),
                issue.getName(),
                issue.getSlug(),
                issue.getPublicationDate(),
                issue.getLastModified(),
                convertToMedia(issue.getThumbnail()),
                convertToIssueParts(issue.getParts()),
                convertIssueSummarys(issue.getMainIssues()),
                convertIssueSummarys(issue.getInsertIssues())
        );
    }

    public static List<IssueInfo> convertIssueInfos(List<IssueTO> issues) {
        if (issues == null) {
            return null;
        }
        List<IssueInfo> issueInfos = ArrayUtils.convert(issues, IssueInfoConverter::convertIssueInfo);
        // Same null removal as convertIssueCollection, so the result can be shorter than the input
        // but contains no nulls.
        issueInfos.removeAll(Collections.singleton(null));
        return issueInfos;
    }

    public static List<InsertIssue> convertIssueSummarys(List<IssueSummaryTO> summaries) {
        if (summaries == null) {
            return null;
        }
        return ArrayUtils.convert(summaries, IssueInfoConverter::convertInsertIssue);
    }

    public static IssueMetaData convertToIssueMetaData(IssueMetaDataTO issuePage) {
        if (issuePage == null) {
            return null;
        }
        // Teasers are mapped without removing nulls, so a null TeaserTO shows up as a null entry
        // in the metadata's list.
        List<Teaser> teasers = ArrayUtils.convert(issuePage.getTeasers(), IssueInfoConverter::convertToTeaser);
        return new IssueMetaData(teasers, issuePage.getIssueLabel(), issuePage.getArticleCount(),
                issuePage.getIssueDescription());
    }

    public static IssuePart convertToIssuePart(IssuePartTO issuePart) {
        if (issuePart == null) {
            return null;
        }
        return new IssuePart(issuePart.getId(), issuePart.getName(), convertToMedia(issuePart.getThumbnail()));
    }

    public static List<IssuePart> convertToIssueParts(List<IssuePartTO> parts) {
        if (parts == null) {
            return null;
        }
        return ArrayUtils.convert(parts, IssueInfoConverter::convertToIssuePart);
    }

    public static Media convertToMedia(ThumbnailTO thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        // Only the checksum is carried over; the other two Media arguments are fixed at null and 0
        // for every thumbnail.
        return new Media(thumbnail.getChecksum(), null, 0);
    }

    public static List<Media> convertToMedias(List<ThumbnailTO> thumbnails) {
        if (thumbnails == null) {
            return null;
        }
        return ArrayUtils.convert(thumbnails, IssueInfoConverter::convertToMedia);
    }

    public static Teaser convertToTeaser(TeaserTO teaser) {
        if (teaser == null) {
            return null;
        }
        return new Teaser(teaser.getArticleId(), teaser.getHeadline());
    }

    public static Video convertToVideo(VideoTO videoTO) {
        if (videoTO == null) {
            return null;
        }
        return new Video(
                videoTO.getHash(),
                videoTO.getVideoUrl(),
                videoTO.getEmbedCode(),
                videoTO.getImageUrl(),
                videoTO.getPageUrl(),
                videoTO.getProvider());
    }

    public static List<Video> convertToVideos(List<VideoTO> videoTOs) {
        if (videoTOs == null) {
            return null;
        }
        return ArrayUtils.convert(videoTOs, IssueInfoConverter::convertToVideo);
    }
}
