/*
 * Search result row for one article, holding its issue identifier, article id, texts, thumbnail
 * checksum, publication date and loading flag, all fixed at construction. The id combines a
 * constant, the issue identity and the article id. Each article in an issue therefore keeps its
 * own id whatever its texts or loading state. Equals and hashCode compare every field.
 */
package se.synenia.media.reader.screens.archive.adapter.items;

import java.util.Objects;

import androidx.annotation.Nullable;

import org.joda.time.LocalDate;

import se.synenia.media.reader.model.IssueIdentifier;

public class SearchArticleItem implements ArchiveAdapterItem {
    private final IssueIdentifier issueIdentifier;
    private final String titleName; // For viewHolder to use
    private final String mediaChecksum;
    private final int articleId;
    private final LocalDate publicationDate;

    public final boolean isLoading;
    private final String excerpt;
    private final String headline;
    private final String footer;

    public SearchArticleItem(IssueIdentifier issueIdentifier,
                             int articleId,
                             String titleName,
                             String headline,
                             String excerpt,
                             String mediaChecksum,
                             LocalDate publicationDate,
                             String footer,
                             boolean isLoading) {
        // The stored identifier must be non-null, because the id and issue getters read through
        // it.
        this.issueIdentifier = issueIdentifier;

        this.titleName = titleName;
        this.mediaChecksum = mediaChecksum;
        this.articleId = articleId;
        this.publicationDate = publicationDate;
        this.excerpt = excerpt;
        this.headline = headline;
        this.footer = footer;
        this.isLoading = isLoading;
    }

    /**
     * Built from a fresh identifier, so issueIdentifier must be non-null; two hits for the same
     * article in the same issue get the same id.
     */
    public long getId() {
        return Objects.hash(114, getIssueIdentifier(), articleId);
    }

    /**
     * Returns a new identifier rebuilt from the stored one's title and issue ids rather than the
     * stored instance.
     */
    public IssueIdentifier getIssueIdentifier() {
        return new IssueIdentifier(getTitleId(), getIssueId());
    }

    /**
     * Null and empty checksums both count as no media; ArticleViewHolder relies on this before
     * calling equals on the checksum.
     */
    public boolean hasMedia() {
        return mediaChecksum != null && !mediaChecksum.isEmpty();
    }

    public String getMediaChecksum() {
        return mediaChecksum;
    }

    public int getIssueId() {
        return issueIdentifier.getIssueId();
    }

    public int getTitleId() {
        return issueIdentifier.getTitleId();
    }

    public String getTitleName() {
        return titleName;
    }

    /**
     * Same value as getPublicationDate; both return the single stored date.
     */
    public LocalDate getIssuePublicationDate() {
        return publicationDate;
    }

    public int getArticleId() {
        return articleId;
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getHeadline() {
        return headline;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Compares all nine fields; hashCode uses the same set, so equal items hash alike.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchArticleItem that = (SearchArticleItem) o;
        return articleId == that.articleId &&
                isLoading == that.isLoading &&
                Objects.equals(issueIdentifier, that.issueIdentifier) &&
                Objects.equals(titleName, that.titleName) &&
                Objects.equals(mediaChecksum, that.mediaChecksum) &&
                Objects.equals(publicationDate, that.publicationDate) &&
                Objects.equals(headline, that.headline) &&
                Objects.equals(excerpt, that.excerpt) &&
                Objects.equals(footer, that.footer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueIdentifier, titleName, mediaChecksum, articleId, publicationDate, isLoading, excerpt, headline, footer);
    }
}
