/*
 * Represents one page of an issue, either a section page or an article page, and builds the map
 * that its template receives. A page counts as an article only when article is set, so a page
 * built with just an issue counts as a section page. getDataMap combines a meta map of paths and
 * button flags with the article's or section's own template data.
 */
package se.synenia.media.reader.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

import se.synenia.media.reader.utils.StorageUtils;

public class Page implements Serializable {

    private Issue issue;
    private boolean isShareable;
    private Section section;
    private Article article;

    public Page(Issue issue) {
        this.issue = issue;
    }

    public Page(Issue issue, Section section) {
        this.issue = issue;
        this.section = section;
    }

    public Page(Issue issue, Section section, Article article) {
        this.issue = issue;
        this.section = section;
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }

    public Map<String, Object> getDataMap() {
        // Prefixes two parent-directory steps to the issue's relative media directory. It reads
        // this.issue, the same field the local issue variable below is read from.
        String mediaPath = "../../" + StorageUtils.getRelativeMediaDir(this.issue.getId());
        String templatePath = StorageUtils.getRelativeTemplateDir(getTemplateName());
        Issue issue = getIssue();
        // The replica button appears only when the issue has a replica and replica is not already
        // the default view.
        boolean showOpenReplicaBtn = !issue.isReplicaDefaultView() && issue.hasReplica();

        Map<String, Object> metaMap = new HashMap<>();
        metaMap.put("mediapath", mediaPath);
        metaMap.put("templatepath", templatePath);
        metaMap.put("showOpenReplicaButton", showOpenReplicaBtn);
        metaMap.put("showSocialShareButton", isShareable);

        Map<String, Object> map = new HashMap<>();
        map.put("meta", metaMap);
        map.put("data", getTemplateData());

        return map;
    }

    public int getId() {
        return isArticle() ? article.getId() : section.getId();
    }

    public Issue getIssue() {
        return issue;
    }

    public String getName() {
        return isSection() ? section.getName() : article.getTitle();
    }

    public LocalDate getPublicationDate() {
        return issue.getPublicationDate();
    }

    public Section getSection() {
        return section;
    }

    public Map<String, Object> getTemplateData() {
        return isArticle() ? article.getTemplateData() : section.getTemplateData();
    }

    public String getTemplateName() {
        // An article without its own template name falls back to the issue's template; a section
        // always uses its own.
        if (isArticle()) {
            return article.getTemplateName() == null
                    ? issue.getTemplateName()
                    : article.getTemplateName();
        } else if (isSection()) {
            return section.getTemplateName();
        }
        return null;
    }

    public int getTitleId() {
        return issue.getTitleId();
    }

    public boolean isArticle() {
        return article != null;
    }

    public boolean isSection() {
        return article == null;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public void setShareable(boolean shareable) {
        isShareable = shareable;
    }
}
