/*
 * Extends Media with the issue and article that an asset belongs to, both fixed at construction.
 * The two main constructors differ only in whether a type string is passed on to Media. The copy
 * constructor lets Media copy its own part, then takes the two ids through the getters.
 */
package se.synenia.media.reader.model;

public class ArticleMedia extends Media {

    private final String mArticleId;

    private final IssueIdentifier mIssueIdentifier;

    public ArticleMedia(IssueIdentifier issueIdentifier, String articleId, String assetPath, String extension, long size) {
        super(assetPath, extension, size);
        mIssueIdentifier = issueIdentifier;
        mArticleId = articleId;
    }

    public ArticleMedia(IssueIdentifier issueIdentifier, String articleId, String assetPath, String extension, String type, long size) {
        super(assetPath, extension, type, size);
        mIssueIdentifier = issueIdentifier;
        mArticleId = articleId;
    }

    public ArticleMedia(ArticleMedia other) {
        super(other);

        mIssueIdentifier = other.getIssueIdentifier();
        mArticleId = other.getArticleId();
    }

    public String getArticleId() {
        return mArticleId;
    }

    public IssueIdentifier getIssueIdentifier() {
        return mIssueIdentifier;
    }

}
