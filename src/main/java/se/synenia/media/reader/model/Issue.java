/*
 * Models one publication issue read from JSON with readJson and turns its sections, article
 * records and replica spreads into a flat, position-indexed page list for a reader. Articles are
 * not read with the issue: callers add them with putArticle or putArticles, then call createPages,
 * which picks HTML section order or navigable article order. Many lookups then translate between
 * flat page positions, spreads, replica page numbers and article ids by walking the spreads and
 * adding up each spread's page count. Sections get a back-reference to this issue when set.
 * getDefaultView and getReadingMode also check the device's accessibility state.
 */
package se.synenia.media.reader.model;

import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.gms.common.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.utils.JsonUtils;

/**
 * Unknown JSON properties are skipped so that extra server fields do not make readJson fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue implements Comparable<Issue>, Serializable {
    private static final String TAG = Issue.class.getSimpleName();

    @JsonProperty("slug")
    private String slug;

    @JsonProperty(value = "thumbnail", required = false)
    private Media thumbnail;

    /**
     * Stays -1 until JSON or setTitleId supplies a value, and is the key used to look the title up
     * in TitleCache.
     */
    @JsonProperty("title_id")
    private int titleId = -1;

    /**
     * Refilled from TitleCache on every getTitle call and not serialized.
     */
    @JsonIgnore
    private Title title = null;

    /**
     * Stays -1 until set from JSON or setId.
     */
    @JsonProperty("id")
    private int id = -1;

    @JsonProperty("last_modified")
    private DateTime lastModified = null;

    @JsonProperty("publication_date")
    private LocalDate publicationDate = null;

    @JsonProperty("template")
    private String templateName = null;

    @JsonProperty("default_view")
    private String defaultView = null;

    @JsonProperty("name")
    private String name = null;

    @JsonProperty("parts")
    private List<IssuePart> parts = null;

    /**
     * Read from JSON and left null when the field is absent; getInsertIssues turns null into an
     * empty list.
     */
    @JsonProperty("insert_issues")
    private List<InsertIssue> insertIssues = null;

    /**
     * Filled only by setInsertedIssues, which copies into this same list instead of replacing it.
     */
    @JsonIgnore
    private List<Issue> insertedIssues = new ArrayList<Issue>();

    /**
     * Written only by calculateMediaSize and never serialized.
     */
    @JsonIgnore
    private long size = 0;

    /**
     * Keeps server order; createPages uses this order for the replica-path page list.
     */
    @JsonProperty("articles")
    private List<ArticleInfo> articleInfoList = new ArrayList<ArticleInfo>();

    /**
     * Keyed by article id and filled only through putArticle and putArticles, so it is empty right
     * after readJson.
     */
    @JsonIgnore
    private Map<Integer, Article> articleMap = new HashMap<Integer, Article>();

    /**
     * Built lazily by getArticleChildrenMap and kept from then on.
     */
    @JsonIgnore
    private Map<Integer, List<Article>> articleChildrenMap = null;

    /**
     * Bound to JSON through the annotated getter and setter; the setter fills this list in place,
     * so it is never null.
     */
    private List<Section> sections = new ArrayList<Section>();

    /**
     * Null when the JSON has no spreads, which createPages treats differently from an empty list.
     */
    @JsonProperty("replica_spreads")
    private List<ReplicaSpread> replicaSpreads = null;

    /**
     * Null until createPages runs; every page lookup returns an empty or not-found result until
     * then.
     */
    @JsonIgnore
    private List<Page> pages = null;

    @JsonIgnore
    private List<TemplateInfo> templateInfoList = null;

    /**
     * Adds up the media size of every article that has media, so it only counts articles already
     * put into articleMap.
     */
    public void calculateMediaSize() {
        long s = 0;
        for (Article art : articleMap.values()) {
            if (art.getMedia() != null) {
                s += art.getMedia().size();
            }
        }

        size = s;
    }

    @Override
    public int compareTo(Issue o) {
        // Orders issues by publication date and needs a non-null date on both sides.
        return publicationDate.compareTo(o.publicationDate);
    }

    /**
     * Rebuilds the page list from scratch, so sections and articles must be loaded first or pages
     * will hold null articles.
     */
    public void createPages() {
        pages = new ArrayList<Page>();
        final List<Section> sec = sections;
        final List<ReplicaSpread> replicaSpreads = this.replicaSpreads;
        // An issue counts as HTML-only only when it has sections and the spreads list is present
        // but empty; a missing (null) list does not qualify.
        boolean htmlOnlyIssue = null != sec && !sec.isEmpty() && null != replicaSpreads && replicaSpreads.isEmpty();
        if (isHtmlDefaultView() || htmlOnlyIssue) {
            // HTML path: each templated section gets its own page, followed by one page per
            // article id in section order.
            for (Section section : sections) {
                if (section.getTemplateName() != null) {
                    pages.add(new Page(this, section));
                }
                for (int articleId : section.getArticleIds()) {
                    pages.add(new Page(this, section, getArticle(articleId)));
                }
            }
        } else {
            // Replica path: if an article id appears in several sections, the last section visited
            // wins.
            Map<Integer, Section> articlesInSection = new HashMap<Integer, Section>();
            for (Section sec2 : getSectionsOrEmpty()) {
                for (int articleId : sec2.getArticleIds()) {
                    articlesInSection.put(articleId, sec2);
                }
            }
            // Only navigable articles become pages; an article outside every section gets a null
            // section, and one not in articleMap gets a null article.
            for (ArticleInfo info : articleInfoList) {
                if (info.getIsNavigatable()) {
                    pages.add(
                            new Page(
                                    this,
                                    articlesInSection.get(info.getId()),
                                    articleMap.get(info.getId())));
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Issue issue = (Issue) o;

        // The id is compared here but left out of hashCode; equal issues still hash alike because
        // every hashed field is also compared.
        if (id != issue.id) return false;
        if (titleId != issue.titleId) return false;
        // Both timestamps must be non-null, as must the publication dates below.
        if (!lastModified.equals(issue.lastModified)) return false;
        return publicationDate.equals(issue.publicationDate);
    }

    @JsonIgnore
    public Set<String> getAllTemplateNames() {
        Set<String> templateNames = new HashSet<String>();
        for (Article a : articleMap.values()) {
            if (a.getTemplateName() != null && !a.getTemplateName().isEmpty())
                templateNames.add(a.getTemplateName());
        }

        for (Section s : sections) {
            if (s.getTemplateName() != null && !s.getTemplateName().isEmpty())
                templateNames.add(s.getTemplateName());
        }

        if (templateName != null && !templateName.isEmpty()) templateNames.add(templateName);

        return templateNames;
    }

    public Article getArticle(int id) {
        return articleMap.get(id);
    }

    /**
     * Groups articles by parent id on the first call and caches the result, so articles put in
     * later do not appear until the cache is rebuilt.
     */
    public Map<Integer, List<Article>> getArticleChildrenMap() {
        if (articleChildrenMap != null) return articleChildrenMap;

        articleChildrenMap = new HashMap<Integer, List<Article>>();
        for (Article a : articleMap.values()) {
            // A parent id of zero or below marks a top-level article, so it is never listed as a
            // child.
            if (a.getParentArticleId() <= 0) continue;

            final int id = a.getParentArticleId();
            List<Article> children = new LinkedList<Article>();

            // Reuses the existing list for this parent so siblings build up in one list; the put
            // below then just stores the same list again.
            if (articleChildrenMap.containsKey(id)) {
                children = articleChildrenMap.get(id);
            }

            children.add(a);

            articleChildrenMap.put(id, children);
        }

        return articleChildrenMap;
    }

    public ArticleInfo getArticleInfo(int id) {
        // Linear scan by id; returns null when no record matches.
        for (ArticleInfo info : articleInfoList) {
            if (info.getId() == id) {
                return info;
            }
        }

        return null;
    }

    public String getArticleListAsJson() throws JsonProcessingException {
        // Serializes only the articles put into articleMap, in the map's iteration order.
        return JsonUtils.getObjectMapper().writeValueAsString(articleMap.values());
    }

    /**
     * Returns every page that shows the article, either as the page's own article or because its
     * section lists the id among its section-page articles; each index is the flat position in the
     * page list.
     */
    public List<PageInfo> getArticlePages(int articleId) {
        List<PageInfo> infos = new ArrayList<PageInfo>();
        if (pages == null) return infos;

        int pageIdx = 0;

        for (Page page : pages) {
            if (page.getArticle() != null && page.getArticle().getId() == articleId) {
                PageInfo info = new PageInfo(page, pageIdx);
                infos.add(info);
            } else if (page.getSection() != null
                    && page.getSection().getSectionPageArticleIds().contains(articleId)) {
                PageInfo info = new PageInfo(page, pageIdx);
                infos.add(info);
            }
            // Increases for every page, matched or not, so the index stays equal to the page's
            // position for getPageByPosition.
            pageIdx++;
        }
        return infos;
    }

    public Collection<Article> getArticles() {
        return articleMap.values();
    }

    public List<ArticleInfo> getArticlesInfo() {
        return articleInfoList;
    }

    /**
     * Filters the cached children of the given parent with the predicate; a parent without
     * children gives an empty list.
     */
    public List<Article> getChildArticles(int articleId, Predicate<Article> predicate) {
        List<Article> children = new ArrayList<Article>();
        if (!getArticleChildrenMap().containsKey(articleId)) return children;

        for (Article a : getArticleChildrenMap().get(articleId)) {
            if (predicate.apply(a)) {
                children.add(a);
            }
        }

        return children;
    }

    /**
     * When no activity is current the stored view is used as is, because the accessibility service
     * can only be reached through a context.
     */
    synchronized public ReadingMode getDefaultView() {
        Context currentActivity = SyneniaReaderApplication.getCurrentActivity();
        if (currentActivity == null) {
            return ReadingMode.valueFor(defaultView);
        }
        AccessibilityManager am =
                (AccessibilityManager) currentActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Screen reader users always get the html view
        if (am.isEnabled() && am.isTouchExplorationEnabled()) {
            return ReadingMode.HTML;
        }
        return ReadingMode.valueFor(defaultView);
    }

    public int getId() {
        return id;
    }

    public IssueIdentifier getIdentifier() {
        return new IssueIdentifier(titleId, id);
    }

    /**
     * Returns an empty immutable list in place of null, so callers may iterate without a null
     * check but must not add to it.
     */
    public synchronized List<InsertIssue> getInsertIssues() {
        if (insertIssues == null) return Collections.emptyList();
        return insertIssues;
    }

    public synchronized List<Issue> getInsertedIssues() {
        return insertedIssues;
    }

    public IssuePart getIssuePartById(int partId) {
        // Requires parts to be non-null and returns null when no part has the id.
        for (IssuePart part : parts) {
            if (part.getPartId() == partId) return part;
        }
        return null;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public Page getPageById(int pageId) {
        if (pages == null) return null;

        for (Page page : pages) {
            if (page.getId() == pageId) return page;
        }

        return null;
    }

    /**
     * Any position outside the page list, including negative ones, is logged and gives null.
     */
    public Page getPageByPosition(int position) {
        if (pages == null) return null;
        try {
            return pages.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @JsonIgnore
    public int getPageCount() {
        if (pages == null) return 0;
        return pages.size();
    }

    /**
     * Turns a page inside a spread into a flat position by adding up earlier spreads' page counts;
     * with spreads of 2, 2 and 1 pages, the only page of the third spread gives 2 + 2 + 0 = 4.
     */
    public int getPagePosition(ReplicaPage replicaPage) {
        int offset = 0;
        if (replicaSpreads == null) return -1;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            int pos = replicaSpread.indexOf(replicaPage);
            if (pos >= 0) return offset + pos;

            offset += replicaSpread.getPageCount();
        }

        return -1;
    }

    /**
     * Gives the flat position of a spread's first page, or -1 if no spread has the id.
     */
    public int getPagePositionFromSpreadId(int spreadId) {
        int offset = 0;
        if (replicaSpreads == null) return -1;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            if (replicaSpread.getId() == spreadId) return offset;

            offset += replicaSpread.getPageCount();
        }

        return -1;
    }

    /**
     * Sections are listed only when asked for; article pages are always listed, and each keeps its
     * position in the full page list.
     */
    public List<PageInfo> getPages(boolean includeSections) {
        List<PageInfo> pageInfoList = new ArrayList<PageInfo>();
        if (pages == null) return pageInfoList;

        int pageIdx = 0;
        for (Page page : pages) {
            if (page.getArticle() != null || (includeSections && page.isSection())) {
                PageInfo pageInfo = new PageInfo(page, pageIdx);
                pageInfoList.add(pageInfo);
            }
            pageIdx++;
        }

        return pageInfoList;
    }

    synchronized public List<IssuePart> getParts() {
        return parts;
    }

    public String getPath() {
        // Formats the publication date as a four-digit year, month and day joined by hyphens.
        return publicationDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }

    /**
     * A preferred replica view falls back to HTML when there are no spreads; any other preference
     * gives HTML when sections exist and replica otherwise, even if the issue has no spreads.
     */
    synchronized public ReadingMode getReadingMode() {
        switch (getDefaultView()) {
            case REPLICA:
                return hasReplica() ? ReadingMode.REPLICA : ReadingMode.HTML;
            default:
                return hasHtml() ? ReadingMode.HTML : ReadingMode.REPLICA;
        }
    }

    /**
     * Looks the page number up across all spreads and returns its flat position, or -1 when no
     * page carries that number.
     */
    public int getReplicaPageByPageNumber(int pageNumber) {
        if (pages == null) return -1;
        try {
            for (ReplicaPage page : getReplicaPages()) {
                if (page.getPageNumber() == pageNumber) {
                    return getPagePosition(page);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Like the lookup above but only searches pages inside the spread with the given id.
     */
    public int getReplicaPageByPageNumber(int spreadId, int pageNumber) {
        if (pages == null) return -1;
        try {
            for (ReplicaSpread spread : replicaSpreads) {
                if (spread.getId() == spreadId) {
                    for (ReplicaPage page : spread.getPages()) {
                        if (page.getPageNumber() == pageNumber) {
                            return getPagePosition(page);
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Finds the spread whose range holds the flat position; with spreads of 1, 2 and 2 pages the
     * ranges are 0, 1 to 2 and 3 to 4, so position 3 is the first page of the third spread.
     */
    public ReplicaPage getReplicaPageByPosition(int position) {
        int offset = 0;
        if (replicaSpreads == null) return null;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            if (position >= offset && position < offset + replicaSpread.getPageCount()) {
                return replicaSpread.getPageByPosition(position - offset);
            }

            offset += replicaSpread.getPageCount();
        }

        return null;
    }

    /**
     * Flattens all spreads' pages in spread order, which is the same order the flat positions use.
     */
    private List<ReplicaPage> getReplicaPages() {
        final List<ReplicaPage> replicaPages = new ArrayList<>();
        for (ReplicaSpread spread : replicaSpreads) {
            replicaPages.addAll(spread.getPages());
        }
        return replicaPages;
    }

    @JsonIgnore
    public int getReplicaPageCount() {
        if (replicaSpreads == null) return 0;

        int pageCount = 0;
        for (ReplicaSpread replicaSpread : replicaSpreads) {
            pageCount += replicaSpread.getPageCount();
        }

        return pageCount;
    }

    /**
     * Returns the page number of the first page with a box for the article, or 0 when none has
     * one.
     */
    public int getReplicaPageNumberByArticleId(int articleId) {
        for (ReplicaSpread spread : replicaSpreads) {
            for (ReplicaPage page : spread.getPages()) {
                for (ReplicaBox box : page.getBoxes()) {
                    if (articleId == box.getArticleId()) return page.getPageNumber();
                }
            }
        }
        return 0;
    }

    public int getReplicaPageNumberBySpreadId(int spreadId) {
        for (ReplicaSpread spread : replicaSpreads) {
            if (spread.getId() == spreadId) {
                return spread.getPageByPosition(0).getPageNumber();
            }
        }
        return 0;
    }

    /**
     * Counts pages across all spreads to give the article's flat position, or -1 when no box
     * refers to the article.
     */
    public int getReplicaPagePositionByArticleId(int articleId) {
        int position = 0;
        for (ReplicaSpread spread : replicaSpreads) {
            for (ReplicaPage page : spread.getPages()) {
                for (ReplicaBox box : page.getBoxes()) {
                    if (articleId == box.getArticleId()) return position;
                }
                position++;
            }
        }
        return -1;
    }

    /**
     * Computes the same flat position as getPagePosition.
     */
    public int getReplicaPagePositionByPage(ReplicaPage page) {
        int offset = 0;
        if (replicaSpreads == null) return -1;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            int pos = replicaSpread.indexOf(page);
            if (pos >= 0) return offset + pos;

            offset += replicaSpread.getPageCount();
        }

        return -1;
    }

    public ReplicaSpread getReplicaSpreadById(int spreadId) {
        if (replicaSpreads == null) return null;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            if (replicaSpread.getId() == spreadId) return replicaSpread;
        }

        return null;
    }

    public ReplicaSpread getReplicaSpreadByPage(ReplicaPage page) {
        if (replicaSpreads == null) return null;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            if (replicaSpread.containsPage(page)) return replicaSpread;
        }

        return null;
    }

    public ReplicaSpread getReplicaSpreadByPosition(int position) {
        if (replicaSpreads == null) return null;

        // Out-of-range positions are logged with a new exception so the stack trace shows the
        // caller, and give null.
        if (position < 0 || position >= replicaSpreads.size()) {
            Log.e(
                    TAG,
                    "getReplicaSpreadByPosition(" + position + "): Index out of bounds! "
                            + "Spread count is "
                            + replicaSpreads.size() + ".",
                    new Exception());
            return null;
        }

        return replicaSpreads.get(position);
    }

    @JsonIgnore
    public int getReplicaSpreadCount() {
        if (replicaSpreads == null) return 0;
        return replicaSpreads.size();
    }

    /**
     * Returns the id of the first spread with a box for the article, or -1 when no box refers to
     * it.
     */
    public int getReplicaSpreadIdByArticlId(int articleId) {
        for (ReplicaSpread replicaSpread : replicaSpreads) {
            for (ReplicaPage replicaPage : replicaSpread.getPages()) {
                for (ReplicaBox replicaBox : replicaPage.getBoxes()) {
                    if (articleId == replicaBox.getArticleId()) return replicaSpread.getId();
                }
            }
        }

        return -1;
    }

    /**
     * Depends on ReplicaSpread equality to find the index.
     */
    public int getReplicaSpreadPosition(ReplicaSpread replicaSpread) {
        if (replicaSpreads == null) return -1;
        return replicaSpreads.indexOf(replicaSpread);
    }

    public int getReplicaSpreadPositionByPage(ReplicaPage page) {
        if (replicaSpreads == null) return -1;

        int idx = 0;

        for (ReplicaSpread replicaSpread : replicaSpreads) {
            if (replicaSpread.containsPage(page)) return idx;

            ++idx;
        }

        return -1;
    }

    public List<ReplicaSpread> getReplicaSpreads() {
        return replicaSpreads;
    }

    public Section getSection(int id) {
        Section out = null;

        for (Section sec : sections) {
            if (sec.getId() == id) {
                out = sec;
                break;
            }
        }
        return out;
    }

    /**
     * Compares sections by identity and expects createPages to have run, because it walks the page
     * list directly.
     */
    public PageInfo getSectionFirstPageInfo(Section section) {
        PageInfo pageInfo = null;
        int i = 0;

        for (Page page : pages) {
            if (page.getSection() == section) {
                pageInfo = new PageInfo(page, i);
                break;
            }
            i++;
        }

        return pageInfo;
    }

    public int getSectionIndex(int id) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @JsonProperty("sections")
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Gives a fresh empty list instead of null so callers can iterate without a check.
     */
    private List<Section> getSectionsOrEmpty() {
        return sections != null ? sections : new ArrayList<Section>();
    }

    /**
     * Gives one entry per page showing the article, so a section may repeat, and pages built with
     * no section add null.
     */
    public List<Section> getSections(Article article) {
        List<Section> outSections = new ArrayList<Section>();

        if (article == null) return outSections;

        List<PageInfo> pageInfos = getArticlePages(article.getId());
        for (PageInfo info : pageInfos) {
            outSections.add(info.getPage().getSection());
        }

        return outSections;
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Gives an empty string when no template list is set, when it is empty, or when no entry has
     * the name.
     */
    public String getTemplateChecksum(String templateName) {
        if (templateInfoList == null) {
            return "";
        }

        if (templateInfoList.isEmpty()) {
            return "";
        }

        for (TemplateInfo info : templateInfoList) {
            if (info.getName().equals(templateName)) {
                return info.getChecksum();
            }
        }


        return "";
    }

    public String getTemplateName() {
        return templateName;
    }

    synchronized public Media getThumbnail() {
        return thumbnail;
    }

    public Title getTitle() {
        // Looks the title up in the cache on every call and stores it in the field.
        return title = TitleCache.getTitles().get(titleId);
    }

    public int getTitleId() {
        return titleId;
    }

    public boolean hasHtml() {
        // Counts an issue as having HTML content exactly when it has at least one section.
        return sections.size() > 0;
    }

    public boolean hasReplica() {
        return replicaSpreads != null && replicaSpreads.size() > 0;
    }

    @Override
    public int hashCode() {
        int result = titleId;
        result = 31 * result + lastModified.hashCode();
        result = 31 * result + publicationDate.hashCode();
        return result;
    }

    public boolean isHtmlDefaultView() {
        // Compares the raw stored value to the enum name, so the accessibility override in
        // getDefaultView does not apply here.
        return defaultView != null && ReadingMode.HTML.toString().equals(defaultView);
    }

    public boolean isReplicaDefaultView() {
        return defaultView != null && ReadingMode.REPLICA.toString().equals(defaultView);
    }

    public void putArticle(Article article) {
        // Replaces any article already stored under the same id.
        articleMap.put(article.getId(), article);
    }

    public void putArticles(List<Article> articles) {
        for (Article article : articles) {
            articleMap.put(article.getId(), article);
        }
    }

    /**
     * A forced template type in Config settles the answer before any article or section is
     * checked; a section with any non-null template name, even an empty one, also counts.
     */
    public boolean requiresTemplates() {
        if (Config.forcedArticleType == ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE) return true;

        for (ArticleInfo info : articleInfoList) {
            if (info.getPageFormatType() == ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE) return true;
        }

        for (Section section : sections) {
            if (section.getTemplateName() != null) return true;
        }

        return false;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Copies into the existing list under the lock, so references from getInsertedIssues see the
     * new contents.
     */
    synchronized public void setInsertedIssues(List<Issue> insertedIssues) {
        this.insertedIssues.clear();
        this.insertedIssues.addAll(insertedIssues);
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicationDate(LocalDate publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setReplicaSpreads(List<ReplicaSpread> replicaSpreads) {
        this.replicaSpreads = replicaSpreads;
    }

    /**
     * Copies the given list, treating null as empty, then points every section back at this issue.
     */
    @JsonProperty("sections")
    public void setSections(List<Section> sections) {
        this.sections.clear();
        if (sections != null) this.sections.addAll(sections);
        updateSectionsWithIssue(this.sections);
    }

    private void updateSectionsWithIssue(List<Section> sections) {
        for (Section section : sections) {
            section.setIssue(this);
        }
    }

    public void setTemplateInfoList(List<TemplateInfo> templateInfoList) {
        this.templateInfoList = templateInfoList;
    }

    synchronized public void setThumbnail(Media thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Returns null when serialization fails, after logging the error.
     */
    public String toJson() {
        String jsonString = null;
        try {
            jsonString = JsonUtils.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Unable to convert issue to json: " + e.getMessage(), e);
        }
        return jsonString;
    }

    /**
     * Builds the issue from JSON only; articles and pages still have to be added and built
     * afterwards.
     */
    static public Issue readJson(InputStream inputStream) throws IOException {
        return JsonUtils.newReader(Issue.class).readValue(inputStream);
    }
}
