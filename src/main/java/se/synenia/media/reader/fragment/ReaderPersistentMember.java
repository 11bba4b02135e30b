/*
 * Holds the data one reader page needs to survive fragment recreation: context issue id, issue,
 * page info, article, reader and TTS flag. Instances live in PersistentDataCache keyed by
 * ReaderPersistentMemberId; fromId fetches one and fromBundle first rebuilds the key from saved
 * state. set fills every field at once, while setArticle and setTtsEnabled change single fields
 * later.
 */
package se.synenia.media.reader.fragment;

import android.os.Bundle;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.utils.PersistentDataCache;

/**
 * Contains stuff that this Fragment wants to survive a recreation
 * (typically due to device rotation)
 *
 * Retrieve an instance with fromId() or fromBundle(), store its id with saveInstanceState()
 */
public class ReaderPersistentMember {

    private IssueIdentifier contextIssueIdentifier = null;
    private Issue issue = null;
    private PageInfo pageInfo = null;
    private Article article = null;
    private Reader reader = null;
    /**
     * True until set or setTtsEnabled changes it.
     */
    private boolean ttsEnabled = true;

    public static ReaderPersistentMember fromId(ReaderPersistentMemberId id) {
        return PersistentDataCache.ensureMember(id, ReaderPersistentMember.class);
    }

    public static ReaderPersistentMember fromBundle(Bundle bundle) {
        return fromId(new ReaderPersistentMemberId(bundle));
    }

    public Article getArticle() {
        return article;
    }

    public IssueIdentifier getContextIssueIdentifier() {
        return contextIssueIdentifier;
    }

    /**
     * Rebuilds the key from the current fields, so it matches the key init used only while issue
     * and pageInfo are unchanged; issue must be set, and a null pageInfo maps to position 0.
     */
    public ReaderPersistentMemberId getId() {
        int pagePosition = pageInfo != null ? pageInfo.getPosition() : 0;
        return new ReaderPersistentMemberId(contextIssueIdentifier, issue.getIdentifier(), pagePosition);
    }

    public Issue getIssue() { return issue; }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public Reader getReader() {
        return reader;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    /**
     * Writes only the id, not the data; fromBundle uses it to find the same instance in the cache.
     */
    public void saveInstanceState(Bundle outState) {
        getId().store(outState);
    }

    public void set(IssueIdentifier contextIssueIdentifier,
                    Issue issue, PageInfo pageInfo, Reader reader,
                    Article article, boolean ttsEnabled) {

        this.contextIssueIdentifier = contextIssueIdentifier;
        this.issue = issue;
        this.pageInfo = pageInfo;
        this.reader = reader;
        this.article = article;
        this.ttsEnabled = ttsEnabled;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public void setTtsEnabled(boolean ttsEnabled) {
        this.ttsEnabled = ttsEnabled;
    }
}
