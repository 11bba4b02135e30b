/*
 * Fetches the JSON document schemas that an issue's articles refer to and stores them in the
 * shared schema directory. collectSchemas gathers distinct schema checksums from every article
 * page and from that article's children; onRun turns them into MediaInfo entries, calls run() on
 * an anonymous DownloadMediaJob, then checks completedSuccessfully(). Each downloaded schema is
 * marked in the IssueProgressRecord and announced with MediaFetchedEvent. Afterwards the success
 * strategy is invoked, or doFail(-1) is called.
 */
package se.synenia.media.reader.job;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.utils.StorageUtils;

public class DownloadDocumentSchemasJob extends IssueJob {
    private static final String TAG = DownloadDocumentSchemasJob.class.getSimpleName();

    private final Issue issue;
    private final IssueProgressRecord progressRecord;
    private final SuccessStrategy<Object> successStrategy;
    private final boolean backgroundCall;

    @Override
    public String getTag() {
        return TAG;
    }

    public DownloadDocumentSchemasJob(Issue issue, IssueProgressRecord progressRecord,
                                      Runnable startStrategy, SuccessStrategy<Object> successStrategy, FailStrategy failStrategy, boolean backgroundCall) {
        super(issue.getIdentifier(), startStrategy, failStrategy);
        this.issue = issue;
        this.progressRecord = progressRecord;
        this.successStrategy = successStrategy;
        this.backgroundCall = backgroundCall;
    }

    /**
     * Null articles and null or empty schemas are skipped; the set drops duplicates.
     */
    private static void addSchema(Article article, Set<String> target) {
        if (article == null) return;

        String documentSchema = article.getDocumentSchema();
        if (documentSchema != null  && !documentSchema.isEmpty()) {
            target.add(documentSchema);
        }
    }

    /**
     * Example: page A with schema s1, whose children use s1 and s2, yields {s1, s2}; non-article
     * pages add nothing, and children are looked up by the parent's id.
     */
    public static Set<String> collectSchemas(Issue issue) {
        Map<Integer, List<Article>> articleChildren = issue.getArticleChildrenMap();
        HashSet<String> uniqueSchemas = new HashSet<>();

        for (int index = 0; index < issue.getPageCount(); index++) {
            Page page = issue.getPageByPosition(index);
            if (page.isArticle()) {
                Article article = page.getArticle();
                addSchema(article, uniqueSchemas);
                if (articleChildren.containsKey(article.getId())) {
                    for(Article child: articleChildren.get(article.getId())) {
                        addSchema(child, uniqueSchemas);
                    }
                }
            }
        }

        return uniqueSchemas;
    }

    @Override
    public boolean onRun() {
        Set<String> uniqueSchemas = collectSchemas(issue);

        if (uniqueSchemas.isEmpty()) {
            // With no schemas, onRun returns true without creating a download or calling
            // successStrategy.
            return true;
        }

        List<MediaInfo> mediaInfoList = new ArrayList<>();
        for (String schemaChecksum: uniqueSchemas) {
            // Every schema is requested with the application/json type, keyed by its checksum.
            mediaInfoList.add(new MediaInfo(schemaChecksum, "application/json"));
        }

        DownloadMediaJob downloadJob = new DownloadMediaJob(mediaInfoList, backgroundCall) {
            @Override
            public void mediaCompleted(List<MediaResult> results) { }

            @Override
            public boolean mediaDownloaded(Media media) {
                // Marks the schema as fetched for this issue before posting the event.
                progressRecord.setMediaFetched(issue.getIdentifier(), media.getChecksum());
                MediaFetchedEvent.post(media, false);
                return true;
            }

            @Override
            public void mediaFailed(String reason) {
                // A reported media failure calls doFail(-1) from inside the download.
                doFail(-1);
            }

            @Override
            public Media newMedia(MediaInfo mediaInfo, long mediaDate) {
                return new Media(mediaInfo.mediaChecksum, mediaInfo.getMimeType(), mediaDate);
            }

            @Override
            public String getMediaPath(MediaInfo mediaInfo, String checksum) {
                String filename = Media.getFilename(checksum);
                return StorageUtils.getSchemaPath(filename);
            }
        };

        // Created before the download runs, so the schema paths have an existing parent directory.
        File directory = new File(StorageUtils.getSchemasDir());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        downloadJob.run();
        if (downloadJob.completedSuccessfully()) {
            successStrategy.invoke(null);
        } else {
            doFail(-1);
        }

        // onRun reports true in both branches; the outcome is reported only through the
        // strategies.
        return true;
    }


}
