/*
 * Key for one entry in the set of issues being opened: either a whole issue, with articleId -1, or
 * a single article. equals and hashCode use both fields, so a separately built key with the same
 * values removes the matching set entry.
 */
package se.synenia.media.reader.service.issuedownloadservice;

import java.util.Objects;

import se.synenia.media.reader.model.IssueIdentifier;

public class OpeningIssue {
    public final IssueIdentifier issueIdentifier;
    public final int articleId;

    private OpeningIssue(IssueIdentifier issueIdentifier, int articleId) {
        this.issueIdentifier = issueIdentifier;
        this.articleId = articleId;
    }

    public static OpeningIssue article(IssueIdentifier issueIdentifier, int articleId) {
        return new OpeningIssue(issueIdentifier, articleId);
    }

    public static OpeningIssue issue(IssueIdentifier issueIdentifier) {
        return new OpeningIssue(issueIdentifier, -1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpeningIssue that = (OpeningIssue) o;
        return articleId == that.articleId &&
                Objects.equals(issueIdentifier, that.issueIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueIdentifier, articleId);
    }

    /**
     * Any non-negative id counts as an article, so article(id, 0) has one and issue(id) does not.
     */
    public boolean hasArticle() {
        return articleId >= 0;
    }
}
