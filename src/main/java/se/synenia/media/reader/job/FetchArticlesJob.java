/*
 * Brings an issue's articles up to date: copies saved on disk are reused when the server's article
 * info is not newer than their last-modified time, and only the rest are requested from the
 * content API. When offline, onRun puts every disk copy straight into the Issue. When online, it
 * sorts each ArticleInfo into kept or newer, fetches the newer ones split by page format, and
 * merges them back in info order. It then rebuilds pages, saves the article list JSON on the main
 * queue and commits download flags to the cached IssueInfo. Both paths end by recording progress
 * and invoking the success strategy.
 */
package se.synenia.media.reader.job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.ArticleInfo;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class FetchArticlesJob extends IssueJob {

    private Issue issue;
    private IssueProgressRecord progressRecord;
    private SuccessStrategy<Void> successStrategy;
    /**
     * Passed on to each content API request; the job reads it nowhere else.
     */
    private boolean backgroundCall;

    public FetchArticlesJob(Issue issue,
                            IssueProgressRecord progressRecord,
                            Runnable restartJob,
                            SuccessStrategy<Void> successStrategy,
                            FailStrategy failStrategy,
                            boolean backgroundCall) {
        super(issue.getIdentifier(), restartJob, failStrategy);
        this.issue = issue;
        this.progressRecord = progressRecord;
        this.successStrategy = successStrategy;
        this.backgroundCall = backgroundCall;
    }

    @Override
    public String getTag() {
        return FetchArticlesJob.class.getSimpleName();
    }

    @Override
    public boolean onRun() throws IOException, JSONRPC2Error, JSONRPC2SessionException {

        //Load the articles previously saved to disk for this issue
        List<Article> articles = StorageUtils.getArticlesFromDisk(mIssueIdentifier);

        //if offline, set articles from disk and create pages
        if (!ConnectivityUtils.isConnectedToInternet()) {
            // With no connection there is nothing to compare modification times against, so the
            // disk copies are used as they are.
            issue.putArticles(articles);
            issue.createPages();
        } else {

            Collection<ArticleInfo> articleInfo = issue.getArticlesInfo();
            List<ArticleInfo> newerArticles = new ArrayList<>();
            boolean needToCreatePages = false;
            for (ArticleInfo info : articleInfo) {
                // An article counts as newer when no disk copy has its id or its info is newer
                // than the saved last-modified value; otherwise the disk copy goes into the issue
                // now and pages must be rebuilt.
                Article article = getArticleById(articles, info.getId());

                //keep track of the articles that are newer on server
                if (article == null || (info.isNewerThan(article.getLastModified()))) {
                    newerArticles.add(info);
                } else {
                    issue.putArticle(article);
                    needToCreatePages = true;
                }
            }

            IssueInfo bookmarkedInfo = IssueInfoCache.get(mIssueIdentifier);
            // Returning false here leaves any kept articles already put into the issue, but pages
            // are not built, nothing is saved and no progress is recorded.
            if (bookmarkedInfo == null) return false;
            IssueInfo.Writer writer = bookmarkedInfo.getWriter();

            if (!newerArticles.isEmpty()) {
                List<Article> newerArticlesList;

                // The media flag is cleared whenever any article is refetched; it is only
                // persisted by the commit below.
                writer.setMediaDownloaded(false);
                // When the issue id is -1, this returns an empty list, yet pages are still
                // rebuilt.
                newerArticlesList = requestArticles(newerArticles, issue.getId());

                needToCreatePages = true;

                issue.putArticles(newerArticlesList);
            }

            if (needToCreatePages) {
                issue.createPages();
            }

            // The JSON is built on this thread, so the main-queue task writes a fixed string,
            // whatever happens to the issue afterwards.
            final String json = issue.getArticleListAsJson();
            Dispatch.async.main(() -> {
                StorageUtils.saveArticlesToDisk(mIssueIdentifier, json);
            });
            // The commit runs right after the save is queued, so the text flag can be committed
            // before the file write has happened.
            writer.setTextDownloaded(true);
            writer.commit();
        }

        // Reached on both the offline and the online path.
        progressRecord.setArticlesFetched(mIssueIdentifier);
        successStrategy.invoke(null);

        return true;
    }

    /**
     * Linear search returning the first article with a matching id, or null when none matches.
     */
    private Article getArticleById(Collection<Article> articles, int id) {
        for (Article article : articles) {
            if (article.getId() == id) {
                return article;
            }
        }
        return null;
    }

    private List<Article> requestArticles(List<ArticleInfo> newerArticles, int issueId)
            throws IOException, JSONRPC2Error, JSONRPC2SessionException {

        // An issue id of -1 skips both requests.
        if (issueId == -1) {
            return new ArrayList<>();
        }

        List<Integer> pdfArticlesId = new ArrayList<>();
        List<Integer> nonePdfArticlesId = new ArrayList<>();

        for (ArticleInfo articleInfo : newerArticles) {
            // Document-format articles go into one request, every other format into the other.
            if (articleInfo.getPageFormatType() == ArticleInfo.PageFormatType.PRENLY_DOCUMENT) {
                pdfArticlesId.add(articleInfo.getId());
            } else {
                nonePdfArticlesId.add(articleInfo.getId());
            }
        }

        List<Article> pdfArticles = new ArrayList<>();

        if (!pdfArticlesId.isEmpty()) {
            // Document articles are requested together with their documents
            ApiResponse<List<Article>> apiResponse = SyneniaContentApi.requestArticleWithDocument(issueId,
                    pdfArticlesId, backgroundCall);
            // Null data is replaced by an empty list so interleave can iterate it.
            pdfArticles = apiResponse.getData();
            if (pdfArticles == null) {
                pdfArticles = new ArrayList<>();
            }
        }

        List<Article> nonPdfArticles = new ArrayList<>();

        if (!nonePdfArticlesId.isEmpty()) {
            ApiResponse<List<Article>> apiResponse = SyneniaContentApi.requestArticle(issueId, nonePdfArticlesId,
                    backgroundCall);
            nonPdfArticles = apiResponse.getData();
            if (nonPdfArticles == null) {
                nonPdfArticles = new ArrayList<>();
            }
        }

        List<Article> articles = interleave(newerArticles, pdfArticles, nonPdfArticles);
        return articles;
    }

    // Merges the two result lists back following the page format types in order
    private List<Article> interleave(List<ArticleInfo> order, List<Article> first, List<Article> second) {
        List<Article> articles = new ArrayList<>();

        Iterator<Article> firstIt = first.iterator();
        Iterator<Article> secondIt = second.iterator();
        int orderSize = order.size();
        int i = 0;
        // Index i walks the order list: at a document-type entry it takes from first if first has
        // items left, otherwise from second. Example: order [doc, text, doc], first [A, C], second
        // [B] gives A, B, C. If one list runs short, the other fills the slot, and articles beyond
        // order's length are appended, first list before second.
        while (firstIt.hasNext() || secondIt.hasNext()) {
            if (i < orderSize) {
                if (order.get(i).getPageFormatType() == ArticleInfo.PageFormatType.PRENLY_DOCUMENT
                        && firstIt.hasNext()) {
                    articles.add(firstIt.next());
                } else if (secondIt.hasNext()) {
                    articles.add(secondIt.next());
                }
            } else if (firstIt.hasNext()) {
                articles.add(firstIt.next());
            } else if (secondIt.hasNext()) {
                articles.add(secondIt.next());
            }
            i++;
        }

        return articles;
    }

    @Override
    public String toString() {
        return getTag() + ": " + issue.getIdentifier();
    }
}
