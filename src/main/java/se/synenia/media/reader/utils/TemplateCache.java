/*
 * Renders pages to HTML through two chained LRU caches. getHtml looks a page up in a 32-entry HTML
 * cache; on a miss, that cache's create step fetches a compiled template from a 16-entry template
 * cache, keyed by the checksum the page's issue reports for its template name. The template cache
 * loads the template source from disk for the constructor's title id and compiles it, resolving
 * partials relative to the template directory. Load or compile failures post a CriticalErrorEvent
 * and return null, which LruCache does not store, so a later request tries again.
 */
package se.synenia.media.reader.utils;

import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import se.synenia.media.reader.event.error.CriticalErrorEvent;
import se.synenia.media.reader.model.Page;
import se.synenia.media.reader.thread.EventBus;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

/**
 * Cache for rendered Mustache templates.
 */
public class TemplateCache {
    private static final String TAG = TemplateCache.class.getSimpleName();
    /**
     * Title id passed to StorageUtils for both locating the template directory and reading the
     * template source.
     */
    private final int mTitleId;

    /**
     * Keyed by template checksum, so pages whose templates report the same checksum share one
     * compiled Template.
     */
    private final LruCache<String, Template> mTemplateCache;
    /**
     * Keyed by Page through Page's equals and hashCode; holds the rendered HTML string per page.
     */
    private final LruCache<Page, String> mHtmlCache;

    /**
     * Reason attached to the CriticalErrorEvent posted when a template cannot be read or compiled.
     */
    public enum ErrorReason {
        TEMPLATE_FILE_NOT_FOUND,
        TEMPLATE_ERROR
    }

    public TemplateCache(int titleId) {
        mTitleId = titleId;
        mTemplateCache = createTemplateCache();
        mHtmlCache = createHtmlCache();
    }

    private LruCache<Page, String> createHtmlCache() {
        return new LruCache<Page, String>(32) {
            @Override public String create(Page page) {

                // A null template means loading or compiling already failed and an event was
                // posted; returning null leaves this page uncached so the next getHtml retries.
                Template template = mTemplateCache.get(page.getIssue().getTemplateChecksum(page.getTemplateName()));
                if (template == null) {
                    return null;
                }

                try {
                    // The page's data map supplies the values; variables missing from it render as
                    // empty strings because of defaultValue("").
                    return template.execute(page.getDataMap());
                } catch (MustacheException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // The error text in braces inside a pre block is returned and cached like
                    // normal output, so the page shows the message until the entry is evicted.
                    return "<pre>{{"+e.getMessage()+"}}</pre>"; // Visual feedback
                }
            }
        };
    }

    private LruCache<String, Template> createTemplateCache() {
        return new LruCache<String, Template>(16) {
            @Override public Template create(final String uniqueTemplateName) {

                // Directory that partial includes are later resolved against by the loader below.
                String templatePath = StorageUtils.getTemplateDir(
                        mTitleId,
                        uniqueTemplateName
                );

                String templateData = null;
                try {
                    templateData = StorageUtils.loadTemplateFromDisk(mTitleId, uniqueTemplateName);
                } catch (FileNotFoundException fnfe) {

                    String messageFormat = "Unknown template '%s'";
                    Log.w(TAG, String.format(messageFormat, uniqueTemplateName));
                    Log.w(TAG, fnfe.getMessage(), fnfe);

                    EventBus.getDefault().post(new CriticalErrorEvent(
                            TemplateCache.class,
                            ErrorReason.TEMPLATE_FILE_NOT_FOUND,
                            uniqueTemplateName,
                            fnfe
                    ));
                    return null;
                }

                // A read that returns null without throwing is reported as TEMPLATE_ERROR with a
                // new IOException that carries no message.
                if (templateData == null) {
                    Log.w(TAG, "Could not read template: " + uniqueTemplateName);
                    EventBus.getDefault().post(new CriticalErrorEvent(
                            TemplateCache.class,
                            ErrorReason.TEMPLATE_ERROR,
                            uniqueTemplateName,
                            new IOException()
                    ));
                    return null;
                }

                // Copy captured by the loader lambda.
                final String finalPath = templatePath;

                try {
                    // A partial named footer is read from templatePath/footer.mustache; HTML
                    // escaping is off, so data values are inserted as raw markup.
                    return Mustache.compiler()
                            .withLoader(name -> new FileReader(new File(finalPath, name+".mustache")))
                            .defaultValue("")
                            .escapeHTML(false)
                            .compile(templateData);
                } catch (MustacheException e) {
                    // A syntax error in the template is wrapped in an IOException and reported as
                    // TEMPLATE_ERROR.
                    Log.e(TAG, e.getMessage(), e);
                    EventBus.getDefault().post(new CriticalErrorEvent(
                            TemplateCache.class,
                            ErrorReason.TEMPLATE_ERROR,
                            uniqueTemplateName,
                            new IOException(e.getMessage(), e)
                    ));
                    return null;
                }
            }
        };
    }

    /**
     * This is a potentially costly operation! Make sure to call this on a thread other than the ui
     * thread.
     */
    public String getHtml(Page page) {
        // Returns the cached HTML or renders it on a miss, and returns null when the page's
        // template could not be loaded or compiled.
        return mHtmlCache.get(page);
    }

}
