package se.synenia.media.reader.activity;

import android.webkit.WebChromeClient;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.model.Section;
import se.synenia.media.reader.utils.TemplateCache;

/**
 * Base of the reading mode whose pages are sections and articles, some rendered from the issue's
 * Mustache templates. The subclass sets viewPager; its positions are the issue's page positions.
 */
public abstract class TemplateReadingModeActivity extends ReadingModeActivity {

    /**
     * Stays null until the subclass sets it; every setCurrent method below reads it, so none may
     * run before that.
     */
    protected ViewPager viewPager = null;

    private TemplateCache templateCache = null;
    private WebChromeClient chromeClient = null;

    public WebChromeClient getChromeClient() {
        return chromeClient;
    }

    public TemplateCache getTemplateCache() {
        return templateCache;
    }

    /**
     * Needs the issue, so it is called after setState.
     */
    public void init() {
        // getIssue() must already return the issue here. The cache is keyed by the issue's title
        // id.
        templateCache = new TemplateCache(getIssue().getTitleId());
        chromeClient = new WebChromeClient();
    }

    /**
     * Goes to the first page of an article of the current page's section; articleIndex is the
     * article's place in that section. Nothing happens for an index outside the section.
     */
    public void setCurrentArticle(int articleIndex, boolean smoothScroll) {
        // The section comes from the page now shown, so articleIndex counts within that section
        // and not across the issue.
        Page page = getPageByPosition(viewPager.getCurrentItem());
        if (page == null || page.getSection() == null) {
            return;
        }

        Section section = page.getSection();
        if (articleIndex < 0 || articleIndex >= section.getArticleCount()) {
            return;
        }

        Article article = section.getArticleByPosition(articleIndex);
        if (article == null) {
            return;
        }

        // An article may span several pages; the first one is shown. An article without pages
        // leaves the pager where it is.
        List<PageInfo> pages = getIssue().getArticlePages(article.getId());
        if (!pages.isEmpty()) {
            setCurrentPage(pages.get(0).getPosition(), smoothScroll);
        }
    }

    public void setCurrentPage(int page, boolean smoothScroll) {
        viewPager.setCurrentItem(page, smoothScroll);
    }

    /**
     * Goes to the first page of the issue's section at sectionIndex. Nothing happens for an index
     * outside the issue's sections.
     */
    public void setCurrentSection(int sectionIndex, boolean smoothScroll) {
        Issue issue = getIssue();
        List<Section> sections = issue.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.size()) {
            return;
        }

        // A section with no first page gives null, and the pager stays put.
        PageInfo pageInfo = issue.getSectionFirstPageInfo(sections.get(sectionIndex));
        if (pageInfo != null) {
            setCurrentPage(pageInfo.getPosition(), smoothScroll);
        }
    }
}
