/*
 * Holds one article's metadata, media and videos as read by Jackson, and turns its structured
 * document into display fragments on first request. getFragments validates the document against a
 * schema file and walks the resulting matches in order. It uses each match's depth to decide which
 * image, media or video container a new fragment nests in. Text, paragraph, container and
 * reference entries become fragments, and child articles of type "part" follow them. The fragment
 * list is cached under the instance lock, and update clears it so it is rebuilt. A media list
 * deduplicated by checksum is kept beside the raw one.
 */
package se.synenia.media.reader.model;

import android.content.Context;
import android.text.Spanned;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.common.util.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentContainer;
import se.synenia.media.reader.model.articlereader.FragmentFactory;
import se.synenia.media.reader.model.articlereader.FragmentImageContainer;
import se.synenia.media.reader.model.articlereader.FragmentImageReference;
import se.synenia.media.reader.model.articlereader.FragmentMediaContainer;
import se.synenia.media.reader.model.articlereader.FragmentPart;
import se.synenia.media.reader.model.articlereader.FragmentText;
import se.synenia.media.reader.model.articlereader.FragmentVideoContainer;
import se.synenia.media.reader.model.articlereader.FragmentVideoReference;
import se.synenia.media.reader.model.articlereader.OnTextViewCallback;
import se.synenia.media.reader.model.articlereader.ParagraphType;
import se.synenia.media.reader.model.articlereader.Presentation;
import se.synenia.media.reader.utils.FileUtility;
import se.synenia.media.reader.utils.JsonUtils;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.widget.ReaderTextView;

import unnamed.SchemaMatch;
import unnamed.SchemaMatches;
import unnamed.SchemaWalker;

/**
 * An article with its metadata; its document fragments are built lazily from the document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article extends TemplateModel {
    private static final String TAG = Article.class.getSimpleName();

    /**
     * Defaults to -1 when the key is absent. It is also the parent id passed to
     * Issue.getChildArticles when parts and short children are gathered.
     */
    @JsonProperty("id")
    private int id = -1;

    @JsonProperty("last_modified")
    private DateTime lastModified;

    @JsonProperty("type")
    private String type = "";

    @JsonProperty("sub_type")
    private String subType = "";

    @JsonProperty("parent_article_id")
    private int parentArticleId = -1;

    @JsonProperty("media")
    private final List<Media> media = new ArrayList<>();
    /**
     * Derived from media with one entry per checksum. It is never read from JSON and is rebuilt
     * only by updateUniqueMedia.
     */
    private final List<Media> uniqueMedia = new ArrayList<>();

    @JsonProperty("videos")
    private final List<Video> videos = new ArrayList<>();

    /**
     * Lazily built cache, read and cleared under the instance lock. Empty means either not built
     * yet or built with nothing to show.
     */
    private List<DocumentFragment> fragments = new ArrayList<>();

    @JsonProperty("name")
    private String name;

    @JsonProperty("template")
    private String templateName;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("title")
    private String title;

    @JsonProperty("external_id")
    private String externalId;

    @JsonProperty("section_slug")
    private String sectionSlug;

    /**
     * Untyped parsed structure that validate hands as is to the schema walker.
     */
    @JsonProperty("document")
    private Object document;

    @JsonProperty("document_format")
    private String documentFormat;

    @JsonProperty("document_schema")
    private String documentSchema;

    private String path;

    @JsonProperty("content")
    private String content;

    public Article() {

    }

    /**
     * subType, sectionSlug and the fragment cache are not copied, so the copy keeps subType "" and
     * sectionSlug null and builds its own fragments on demand. document refers to the same object
     * as the source's.
     */
    public Article(Article other) {
        this.id = other.getId();
        this.lastModified = other.getLastModified();
        this.type = other.getType();
        this.name = other.name;
        this.title = other.getTitle();
        this.templateName = other.getTemplateName();
        this.parentArticleId = other.getParentArticleId();
        this.document = other.getDocument();
        this.documentFormat = other.getDocumentFormat();
        this.documentSchema = other.getDocumentSchema();
        this.externalId = other.getExternalId();
        this.slug = other.getSlug();
        this.path = other.getPath();
        this.content = other.getContent();
        this.media.addAll(other.media);
        // Builds the unique media list from the copied media list, dropping duplicate checksums.
        updateUniqueMedia();
        this.videos.addAll(other.getVideos());
    }

    /**
     * Creates a container for the object type and records it in container under its document
     * depth, so later, deeper matches find it as their parent. It is nested in the current parent,
     * or added at top level when there is no parent or the parent refuses it. Unknown types add
     * nothing.
     */
    private void addContainerFragment(Issue issue, Map<Integer, FragmentContainer> container, int index, FragmentContainer parent, Map<String, Object> fragMap, String objectType) {
        FragmentContainer fragment = null;
        switch (objectType) {
            case "image":
                fragment = new FragmentImageContainer(issue, this, 0);
                break;
            case "media":
                // Missing meta or presentation maps fall back to empty ones, in which case display
                // is null when passed to Presentation.fromString.
                Map<String, Object> meta = tryGet(fragMap, "meta", new HashMap<>());
                Map<String, Object> presentation = tryGet(meta, "presentation", new HashMap<>());
                String display = (String) presentation.get("display");

                fragment = new FragmentMediaContainer(issue, this, 0, Presentation.fromString(display));
                break;
            case "video":
                fragment = new FragmentVideoContainer(issue, this, 0);
                break;
        }

        if (fragment != null) {
            container.put(index, fragment);
            if (!addToContainer(parent, fragment)) {
                fragments.add(fragment);
            }
        }
    }

    /**
     * The paragraph type selects a factory, and types without one produce no fragment. The index
     * is the current top-level count, even when the fragment ends up inside a container. Any
     * exception is logged and the paragraph is dropped.
     */
    private void addParagraphFragment(FragmentContainer parent, String paragraphType, String text) {
        try {
            DocumentFragment fragment = null;
            FragmentFactory fragmentFactory = ParagraphType.fromName(paragraphType).getFragmentFactory();
            if (fragmentFactory != null) {
                fragment = fragmentFactory.create(text, fragments.size(), null);
                if (!addToContainer(parent, fragment)) {
                    fragments.add(fragment);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void addReferenceFragment(Issue issue, FragmentContainer parent, Map<String, Object> fragMap, String objectType) {
        DocumentFragment fragment = null;
        // The reference is null when data or its reference key is missing; unknown object types
        // add nothing.
        Map<String, Object> data = tryGet(fragMap, "data", new HashMap<>());
        String reference = (String) data.get("reference");
        switch (objectType) {
            case "image":
                fragment = new FragmentImageReference(issue, this, reference, 0);
                break;
            case "video":
                fragment = new FragmentVideoReference(issue, this, reference, 0);
                break;
        }

        if (fragment != null && !addToContainer(parent, fragment)) {
            fragments.add(fragment);
        }
    }

    private void addTextFragment(FragmentContainer parent, String paragraphType, String text) {
        try {
            // Uses the paragraph type as given and the current top-level count as index. Failures
            // are logged and the text is skipped.
            FragmentText fragment = new FragmentText(paragraphType, text, fragments.size());
            if (!addToContainer(parent, fragment)) {
                fragments.add(fragment);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A false result, for no parent or a refused fragment, tells callers to add the fragment at
     * top level.
     */
    private boolean addToContainer(FragmentContainer parent, DocumentFragment fragment) {
        if (parent == null) {
            return false;
        }
        return parent.addFragment(fragment);
    }

    /**
     * Forgets every container recorded at depth index or deeper, so it cannot capture fragments
     * from a later branch. For example, with containers at depths 1 and 3, index 2 keeps only
     * depth 1. Keys are gathered first because removing entries while iterating keySet would throw
     * ConcurrentModificationException.
     */
    private void cleanupContainers(Map<Integer, FragmentContainer> container, int index) {
        List<Integer> keys = new ArrayList<>();
        for (Integer key : container.keySet()) {
            if (key >= index) {
                keys.add(key);
            }
        }

        for (Integer key : keys) {
            container.remove(key);
        }
    }

    /**
     * Searches only shallower depths, from index - 1 down to 0, and returns the nearest recorded
     * container. For example, index 4 with containers at depths 1 and 2 returns the one at depth
     * 2. Null means top level.
     */
    private FragmentContainer getContainingFragment(Map<Integer, FragmentContainer> container, int index) {
        index--;
        for (; index >= 0; index--) {
            FragmentContainer mayContain = container.get(index);
            if (mayContain != null) {
                return mayContain;
            }
        }
        return null;
    }

    /**
     * Returns the value stored under key, or def when it is missing or the map is null.
     */
    private <T> T tryGet(Map<String, Object> map, String key, T def) {
        // The cast is unchecked, so a value of another type surfaces as ClassCastException at the
        // caller's assignment, not here.
        try {
            T val = (T) map.get(key);
            return val == null ? def : val;
        } catch (NullPointerException e) {
            return def;
        }
    }

    /**
     * Keeps the first media item for each checksum in the original order, so checksums a, b, a, c
     * give a, b, c. A null checksum is kept once, like any other value.
     */
    private void updateUniqueMedia() {
        uniqueMedia.clear();
        Set<String> checksums = new HashSet<>();
        for (int i = 0, imax = media.size(); i < imax; i++) {
            Media mediaItem = media.get(i);
            if (!checksums.contains(mediaItem.checksum)) {
                uniqueMedia.add(mediaItem);
                checksums.add(mediaItem.checksum);
            }
        }
    }

    // Validates the document against its schema; the collected entries describe the document's fragments
    private SchemaMatches validate() {
        if (document == null) {
            return null;
        }

        // The schema JSON is read from the local file for documentSchema. If nothing is read, no
        // validation happens and null is returned.
        String schemaString = FileUtility.fileGetContents(StorageUtils.getSchemaPath(documentSchema));
        if (schemaString != null) {
            Map<String, Object> schemaDoc;
            try {
                schemaDoc = JsonUtils.getObjectMapper().readValue(schemaString, Map.class);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            // The walker collects matches into this object as it walks; getFragments turns these
            // entries into fragments.
            SchemaMatches errors = new SchemaMatches();
            SchemaWalker validator = new SchemaWalker(schemaDoc, errors);
            try {
                validator.walk(document);

                return errors;
            } catch (SchemaWalker.InvalidDocumentException e) {
                Log.e(TAG, "Validation error!", e);
            }
        }
        return null;
    }

    /**
     * Equality and hashCode use only the id.
     */
    public boolean equals(Object o) {
        // Comparing getClass makes instances of different classes unequal even when their ids
        // match.
        if (this == o) return true;
        if (
                o == null
                        || getClass() != o.getClass()
        ) return false;
        Article article = (Article) o;
        return id == article.id;
    }

    public String getContent() {
        return content;
    }

    public Object getDocument() {
        return document;
    }

    public String getDocumentFormat() {
        return documentFormat;
    }

    public String getDocumentSchema() {
        return documentSchema;
    }

    public String getExternalId() {
        return externalId;
    }

    public synchronized DocumentFragment getFragment(Issue issue, int index) {
        // Builds the fragments if needed; an index outside the list throws
        // IndexOutOfBoundsException.
        return getFragments(issue).get(index);
    }

    /**
     * Create the fragment objects for a article
     */
    public synchronized List<DocumentFragment> getFragments(Issue issue) {
        // Only an empty cache triggers a build, so a document that yields no fragments and no
        // parts is walked again on every call.
        if (fragments.isEmpty()) {
            SchemaMatches errors = validate();

            // With no document, schema or valid result, returns the empty list without adding
            // parts, so the next call tries again.
            if (errors == null) {
                return fragments;
            }

            HashMap<Integer, FragmentContainer> container = new HashMap<>(); // Contains the start of each fragmentContainer (e.g. gallery)
            int lastIndex = 0; // keeping position of last index to detect jumps in json document (meaning for last start of container)

            FragmentContainer parent = null;

            // Each match's depth is its nesting level. When the depth changes, parent becomes the
            // nearest container at a shallower depth and containers at that depth or deeper are
            // forgotten; an unchanged depth keeps the current parent. For example, a container at
            // depth 1 followed by references at depth 2 nests those references. A later match at
            // depth 1 drops that container and returns to top level, unless a container exists at
            // depth 0.
            for (SchemaMatch err : errors.getMatches()) {
                // if we jump in the document we detect what container we were inside before the jump
                // and move back to the correct depth (container-start)
                if (err.depth < lastIndex) {
                    parent = getContainingFragment(container, err.depth);
                    cleanupContainers(container, err.depth);
                } else if (err.depth > lastIndex) {
                    parent = getContainingFragment(container, err.depth);
                    cleanupContainers(container, err.depth);
                }
                lastIndex = err.depth;

                Object val = err.value;

                if (val instanceof Map) {
                    Map<String, Object> fragMap = (Map<String, Object>) val;
                    String fullType = err.type;
                    // The "fragment" key names the entry kind, and it is acted on only when the
                    // match type starts with it.
                    String topObject = tryGet(fragMap, "fragment", "");

                    String objectType = tryGet(fragMap, "type", "");

                    Map<String, Object> data = tryGet(fragMap, "data", new HashMap<>());
                    // Text and paragraph entries with empty or missing text are skipped; container
                    // and reference entries do not use text.
                    String text = tryGet(data, "text", "");
                    if (topObject != null && fullType.startsWith(topObject)) {
                        if (topObject.equals("text")) {
                            if (!text.isEmpty()) {
                                addTextFragment(parent, objectType, text);
                            }
                        } else if (topObject.equals("paragraph")) {
                            if (!text.isEmpty()) {
                                addParagraphFragment(parent, objectType, text);
                            }
                        } else if (topObject.equals("container")) {
                            // lastIndex now equals this match's depth, so the container is
                            // recorded at its own depth.
                            addContainerFragment(issue, container, lastIndex, parent, fragMap, objectType);
                        } else if (topObject.equals("reference")) {
                            addReferenceFragment(issue, parent, fragMap, objectType);
                        }
                    }
                }
            }

            // Here we complement the article body with our parts
            List<Article> parts = issue.getChildArticles(id, new Predicate<Article>() {
                @Override
                public boolean apply(Article part) {
                    return "part".equals(part.getType());
                }
            });
            for (Article part : parts) {
                fragments.add(new FragmentPart(issue, part, fragments.size()));
            }
        }
        return fragments;
    }

    public synchronized List<DocumentFragment> getFragmentsWithChildArticles(Issue issue) {
        // Copies the cached list, so adding child fragments leaves this article's cache unchanged.
        List<DocumentFragment> allFragments = new ArrayList<>(getFragments(issue));
        // Only child articles flagged as short are merged, each adding its own cached fragments in
        // the order Issue returns them.
        List<Article> children = issue.getChildArticles(id, new Predicate<Article>() {
            @Override
            public boolean apply(Article part) {
                return part.isShortArticle();
            }
        });
        for (Article childArticle : children) {
            allFragments.addAll(childArticle.getFragments(issue));
        }
        return allFragments;
    }

    public int getId() {
        return id;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public List<Media> getMedia() {
        return media;
    }

    public Media getMedia(int index) {
        return media.get(index);
    }

    public String getName() {
        return name;
    }

    public int getParentArticleId() {
        return parentArticleId;
    }

    public String getPath() {
        return path;
    }

    public String getSectionSlug() {
        return sectionSlug;
    }

    public String getSlug() {
        return slug;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<Media> getUniqueMedia() {
        // Rebuilds only when exactly one of the two lists is empty. Direct edits to media that
        // keep both lists non-empty are reflected only after setMedia.
        if (uniqueMedia.isEmpty() != media.isEmpty()) {
            updateUniqueMedia();
        }

        return uniqueMedia;
    }

    /**
     * Follows the same rebuild rule as the list getter; an index out of range throws.
     */
    public Media getUniqueMedia(int index) {
        if (uniqueMedia.isEmpty() != media.isEmpty()) {
            updateUniqueMedia();
        }

        return uniqueMedia.get(index);
    }

    public List<Video> getVideos() {
        return videos;
    }

    /**
     * Counts words over every text view of the article's fragments, building the fragments first
     * if needed.
     */
    public int getWordCount(Context context, Issue issue) {
        // Uses a one-element array so the anonymous callback can increment a captured counter.
        final int[] wordCount = {0};
        OnTextViewCallback callback = new OnTextViewCallback() {
            @Override
            public void onTextView(int index, Spanned text, ReaderTextView textView) {
                // A word starts at each non-whitespace character that follows whitespace or the
                // start of the text, so "  hi  there" counts 2. Each text view starts fresh.
                boolean isFirstCharSpace = true;
                String plainText = text.toString();
                for (int i = 0; i < plainText.length(); i++) {
                    boolean isCurrentCharSpace = Character.isWhitespace(plainText.charAt(i));
                    if (isFirstCharSpace && !isCurrentCharSpace) {
                        wordCount[0]++;
                    }
                    isFirstCharSpace = isCurrentCharSpace;
                }
            }
        };

        for (DocumentFragment fragment : getFragments(issue)) {
            fragment.forEachTextView(context, callback);
        }

        return wordCount[0];
    }

    /**
     * Reads the cache only and never triggers a build.
     */
    public synchronized boolean hasFragments() {
        return !fragments.isEmpty();
    }

    public boolean hasMedia() {
        return media != null && !media.isEmpty();
    }

    public int hashCode() {
        return id;
    }

    /**
     * Strictly later; equal timestamps return false.
     */
    public boolean isNewerThan(Article article) {
        return lastModified.isAfter(article.lastModified);
    }

    /**
     * Compares case-insensitively, so "Short" also counts; subType defaults to "".
     */
    public boolean isShortArticle() {
        return subType.equalsIgnoreCase("short");
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDocument(Object document) {
        this.document = document;
    }

    public void setDocumentFormat(String documentFormat) {
        this.documentFormat = documentFormat;
    }

    public void setDocumentSchema(String documentSchema) {
        this.documentSchema = documentSchema;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Replaces the contents of the existing list rather than the list itself, then rebuilds the
     * unique list.
     */
    public void setMedia(List<Media> media) {
        this.media.clear();
        this.media.addAll(media);
        updateUniqueMedia();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentArticleId(int parentId) {
        this.parentArticleId = parentId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Media and videos are not replaced; cached fragments are cleared so they are rebuilt from the
     * new document.
     */
    public void update(Article article) {
        super.update(article);

        id = article.getId();
        lastModified = article.getLastModified();
        type = article.getType();
        name = article.name;
        title = article.getTitle();
        templateName = article.getTemplateName();
        parentArticleId = article.getParentArticleId();
        // slug, externalId, sectionSlug and subType keep their previous values.
        document = article.getDocument();
        documentFormat = article.documentFormat;
        documentSchema = article.documentSchema;
        path = article.getPath();
        content = article.getContent();
        // Cleared under the same lock as getFragments, so it cannot interleave with a build in
        // progress.
        synchronized (this) {
            fragments.clear();
        }
    }
}
