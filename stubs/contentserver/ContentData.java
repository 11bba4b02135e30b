/*
 * Part of the stand-in for the content server (see ContentServer): the data it serves, read from the
 * class path under /contentserver/data/ and indexed once per server start.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The data files name their binary files by path ("media/x.pdf"): an object {"_file": path, ...} stands
 * for a Media object and "@media:path" for a checksum. Checksums are the MD5 of the file, computed here,
 * so the files can change without touching the JSON. Keys starting with "_" are for the server only
 * and never leave it. "${baseUrl}" in the app config and custom strings becomes this server's address.
 */
final class ContentData {
    static final String ROOT = "/contentserver/data/";
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;

    final ObjectNode appConfig;
    final ObjectNode customStrings;
    final Map<Integer, TitleRec> titles = new LinkedHashMap<>();
    final List<ObjectNode> titleGroups = new ArrayList<>();
    final List<UserRec> users = new ArrayList<>();
    final List<ObjectNode> products = new ArrayList<>();
    final Map<Integer, List<ObjectNode>> adsByTitle = new HashMap<>();
    final List<TemplateRec> templates = new ArrayList<>();
    /** Newest first; ties broken by id, highest first. */
    final List<IssueRec> issues = new ArrayList<>();
    final Map<Integer, IssueRec> issuesById = new HashMap<>();
    /** Spread id to the issue holding it. */
    final Map<Integer, IssueRec> spreadIssue = new HashMap<>();
    final Map<String, MediaFile> mediaByChecksum = new HashMap<>();
    private final Map<String, MediaFile> mediaByPath = new HashMap<>();

    static final class TitleRec {
        int id;
        String name;
        boolean paid;
        int maxArticleShares;
        int maxSpreadShares;
        /** The Title object as the app reads it, without the per-user field user_searchable. */
        ObjectNode json;
    }

    static final class UserRec {
        String username;
        String password;
        int maxTokens;
        Set<Integer> titleIds = new HashSet<>();
        /** The last day of the user's trial of its titles, or null for no trial. */
        LocalDate trialEnds;
        Set<String> accessTokens = new HashSet<>();
        Set<String> authorizationCodes = new HashSet<>();
        ObjectNode userInfo;

        String accountId() {
            return userInfo.path("account_id").asText();
        }
    }

    static final class TemplateRec {
        int id;
        String name;
        Set<Integer> titleIds = new HashSet<>();
        String checksum;
        String lastModified;
    }

    static final class MediaFile {
        String checksum;
        String path;
        String contentType;
        byte[] bytes;
        /** Title whose content this is (files under media/ only); null for shared files. */
        Integer ownerTitle;
        /** Used as an issue or part cover, which anyone may see. */
        boolean cover;
        /** A JPEG of the same page, for clients that can't take the PDF. */
        MediaFile rendition;
        /** Issues that use the file, for access bought per issue. */
        final Set<Integer> issueIds = new HashSet<>();
    }

    static final class IssueRec {
        int id;
        int titleId;
        LocalDate date;
        String lastModified;
        String defaultView;
        ObjectNode issue;
        ObjectNode info;
        ObjectNode meta;
        final List<ObjectNode> articles = new ArrayList<>();
        final Map<Integer, ObjectNode> articleById = new LinkedHashMap<>();
        final Map<Integer, List<String>> authors = new HashMap<>();
        /** Lower-case text searched by Issue.Search, per article. */
        final Map<Integer, String> searchText = new HashMap<>();
        /** Plain text (no tags) used for excerpts, per article. */
        final Map<Integer, String> plainText = new HashMap<>();
        /** Section id and name per article. */
        final Map<Integer, ObjectNode> sectionOf = new HashMap<>();
        /** First page showing an article: {spread id, spread number, page number, page media checksum}. */
        final Map<Integer, Object[]> firstPage = new HashMap<>();
        final Set<String> mediaChecksums = new LinkedHashSet<>();
        final Set<String> templateNames = new LinkedHashSet<>();
        final Set<String> schemaChecksums = new LinkedHashSet<>();
    }

    ContentData(String baseUrl) {
        this.baseUrl = baseUrl;
        try {
            appConfig = (ObjectNode) resolve(readJson("app_config.json"), null, "", true);
            customStrings = (ObjectNode) resolve(readJson("custom_strings.json"), null, "", true);
            for (JsonNode p : appConfig.path("in_app_products")) {
                products.add((ObjectNode) p);
            }
            loadTitles();
            loadUsers();
            loadAds();
            loadTemplates();
            loadIssues();
        } catch (IOException e) {
            throw new IllegalStateException("Content server data could not be read", e);
        }
    }

    // ------------------------------------------------------------------------------------- loading

    JsonNode readJson(String path) throws IOException {
        return mapper.readTree(readBytes(path));
    }

    static byte[] readBytes(String path) throws IOException {
        try (InputStream in = ContentData.class.getResourceAsStream(ROOT + path)) {
            if (in == null) {
                throw new IOException("Missing data file " + ROOT + path);
            }
            return in.readAllBytes();
        }
    }

    /** The page under data/web/, or null when there is none. */
    static byte[] readWebPage(String name) {
        try {
            return readBytes("web/" + name + ".html");
        } catch (IOException e) {
            return null;
        }
    }

    private void loadTitles() throws IOException {
        for (JsonNode t : readJson("titles.json")) {
            TitleRec rec = new TitleRec();
            rec.id = t.path("uid").asInt();
            rec.name = t.path("name").asText();
            rec.paid = "paid".equals(t.path("_access").asText());
            rec.maxArticleShares = t.path("share_settings").path("max_shares_articles").asInt(0);
            rec.maxSpreadShares = t.path("share_settings").path("max_shares_spreads").asInt(0);
            rec.json = (ObjectNode) resolve(t, null, "", false);
            titles.put(rec.id, rec);
        }
        for (JsonNode g : readJson("title_groups.json")) {
            titleGroups.add((ObjectNode) resolve(g, null, "", false));
        }
    }

    private void loadUsers() throws IOException {
        for (JsonNode u : readJson("users.json")) {
            UserRec rec = new UserRec();
            rec.username = u.path("username").asText();
            rec.password = u.path("password").asText();
            rec.maxTokens = u.path("max_tokens").asInt(1);
            u.path("title_ids").forEach(n -> rec.titleIds.add(n.asInt()));
            rec.trialEnds = u.hasNonNull("trial_ends") ? LocalDate.parse(u.get("trial_ends").asText()) : null;
            u.path("access_tokens").forEach(n -> rec.accessTokens.add(n.asText()));
            u.path("authorization_codes").forEach(n -> rec.authorizationCodes.add(n.asText()));
            rec.userInfo = (ObjectNode) u.path("user_info");
            users.add(rec);
        }
    }

    private void loadAds() throws IOException {
        for (JsonNode ad : readJson("interstitial_ads.json")) {
            ObjectNode out = ((ObjectNode) ad).deepCopy();
            int titleId = out.remove("title_id").asInt();
            adsByTitle.computeIfAbsent(titleId, k -> new ArrayList<>()).add(out);
        }
    }

    private void loadTemplates() throws IOException {
        for (JsonNode t : readJson("templates.json")) {
            TemplateRec rec = new TemplateRec();
            rec.id = t.path("id").asInt();
            rec.name = t.path("name").asText();
            t.path("title_ids").forEach(n -> rec.titleIds.add(n.asInt()));
            rec.checksum = register(t.path("file").asText(), null, false).checksum;
            rec.lastModified = t.path("last_modified").asText();
            templates.add(rec);
        }
    }

    private void loadIssues() throws IOException {
        for (JsonNode idNode : readJson("issues/index.json")) {
            String dir = "issues/" + idNode.asInt() + "/";
            JsonNode raw = readJson(dir + "issue.json");
            IssueRec rec = new IssueRec();
            rec.id = raw.path("id").asInt();
            rec.titleId = raw.path("title_id").asInt();
            if (!titles.containsKey(rec.titleId)) {
                throw new IOException("Issue " + rec.id + " names unknown title " + rec.titleId);
            }
            rec.date = LocalDate.parse(raw.path("publication_date").asText());
            rec.lastModified = raw.path("last_modified").asText();
            rec.defaultView = raw.path("default_view").asText();

            for (JsonNode a : readJson(dir + "articles.json")) {
                int aid = a.path("id").asInt();
                List<String> authors = new ArrayList<>();
                a.path("_authors").forEach(n -> authors.add(n.asText()));
                rec.authors.put(aid, authors);
                ObjectNode art = (ObjectNode) resolve(a, rec.titleId, "", false);
                rec.articles.add(art);
                rec.articleById.put(aid, art);
                collectArticle(rec, art);
            }

            ObjectNode full = (ObjectNode) resolve(raw, rec.titleId, "", false);
            JsonNode mainIssues = full.remove("main_issues");
            rec.issue = NODES.objectNode();
            for (String key : new String[] {"id", "title_id", "name", "slug", "last_modified", "publication_date",
                    "template", "default_view", "thumbnail"}) {
                rec.issue.set(key, full.get(key));
            }
            rec.issue.set("parts", array(full, "parts"));
            rec.issue.set("insert_issues", array(full, "insert_issues"));
            rec.issue.set("articles", articleInfos(rec));
            rec.issue.set("sections", array(full, "sections"));
            rec.issue.set("replica_spreads", array(full, "replica_spreads"));
            if (full.hasNonNull("template")) {
                rec.templateNames.add(full.get("template").asText());
            }
            indexSections(rec);
            indexSpreads(rec);
            collectMedia(rec.issue, rec.mediaChecksums);
            for (String checksum : rec.mediaChecksums) {
                MediaFile file = mediaByChecksum.get(checksum);
                file.issueIds.add(rec.id);
                if (file.rendition != null) {
                    file.rendition.issueIds.add(rec.id);
                }
            }

            rec.info = NODES.objectNode();
            rec.info.put("id", rec.id);
            rec.info.put("title_id", rec.titleId);
            rec.info.set("name", full.get("name"));
            rec.info.set("slug", full.get("slug"));
            rec.info.put("publication_date", rec.date.toString());
            rec.info.put("last_modified", rec.lastModified);
            rec.info.put("article_count", rec.articles.size());
            rec.info.set("thumbnail", full.get("thumbnail"));
            rec.info.set("parts", array(full, "parts"));
            rec.info.set("main_issues", mainIssues != null && mainIssues.isArray() ? mainIssues : NODES.arrayNode());
            rec.info.set("insert_issues", array(full, "insert_issues"));

            rec.meta = buildMeta(rec, readJson(dir + "meta.json"));
            issues.add(rec);
            issuesById.put(rec.id, rec);
        }
        issues.sort(Comparator.comparing((IssueRec r) -> r.date).thenComparingInt(r -> r.id).reversed());
    }

    private static JsonNode array(ObjectNode node, String key) {
        JsonNode value = node.get(key);
        return value != null && value.isArray() ? value : NODES.arrayNode();
    }

    private ArrayNode articleInfos(IssueRec rec) {
        ArrayNode list = NODES.arrayNode();
        for (ObjectNode a : rec.articles) {
            ObjectNode info = list.addObject();
            info.set("id", a.get("id"));
            info.set("headline", a.get("title"));
            info.put("is_navigatable", !"part".equals(a.path("type").asText()));
            info.set("last_modified", a.get("last_modified"));
            info.put("page_format_type", a.hasNonNull("document") ? "prenly-document" : "mustache-template");
        }
        return list;
    }

    private void collectArticle(IssueRec rec, ObjectNode art) {
        int aid = art.path("id").asInt();
        if (art.hasNonNull("template")) {
            rec.templateNames.add(art.get("template").asText());
        }
        if (art.hasNonNull("document_schema")) {
            rec.schemaChecksums.add(art.get("document_schema").asText());
        }
        for (JsonNode m : art.path("media")) {
            rec.mediaChecksums.add(m.path("checksum").asText());
        }
        StringBuilder plain = new StringBuilder(stripTags(art.path("content").asText()));
        StringBuilder all = new StringBuilder(art.path("title").asText()).append('\n').append(plain);
        collectTexts(art.path("document"), all);
        collectTexts(art.path("template_data"), all);
        rec.searchText.put(aid, all.toString().toLowerCase(Locale.ROOT));
        rec.plainText.put(aid, plain.toString());
    }

    /** Appends every "text" and "paragraph_text" value in a document or template data. */
    private static void collectTexts(JsonNode node, StringBuilder out) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if ((e.getKey().equals("text") || e.getKey().equals("paragraph_text")) && e.getValue().isTextual()) {
                    out.append('\n').append(stripTags(e.getValue().asText()));
                } else {
                    collectTexts(e.getValue(), out);
                }
            }
        } else if (node.isArray()) {
            node.forEach(n -> collectTexts(n, out));
        }
    }

    private void indexSections(IssueRec rec) {
        for (JsonNode s : rec.issue.path("sections")) {
            ObjectNode ref = NODES.objectNode();
            ref.set("id", s.get("id"));
            ref.set("name", s.has("name") ? s.get("name") : s.get("title"));
            for (JsonNode id : s.path("article_ids")) {
                rec.sectionOf.putIfAbsent(id.asInt(), ref);
            }
            if (s.hasNonNull("template")) {
                rec.templateNames.add(s.get("template").asText());
            }
        }
    }

    private void indexSpreads(IssueRec rec) {
        int spreadNo = 0;
        for (JsonNode spread : rec.issue.path("replica_spreads")) {
            spreadNo++;
            spreadIssue.put(spread.path("id").asInt(), rec);
            for (JsonNode page : spread.path("pages")) {
                String pageMedia = page.path("media").path(0).path("checksum").asText(null);
                for (JsonNode box : page.path("boxes")) {
                    rec.firstPage.putIfAbsent(box.path("article").asInt(), new Object[] {
                            spread.path("id").asInt(), spreadNo, page.path("page_no").asInt(), pageMedia});
                }
            }
        }
    }

    /** Every media checksum in an issue or article tree (objects with checksum and type). */
    private static void collectMedia(JsonNode node, Set<String> out) {
        if (node.isObject()) {
            if (node.hasNonNull("checksum") && node.has("type") && node.has("size")) {
                out.add(node.get("checksum").asText());
            }
            node.forEach(n -> collectMedia(n, out));
        } else if (node.isArray()) {
            node.forEach(n -> collectMedia(n, out));
        }
    }

    /** Label and description from the data; teasers and the article count from the articles. */
    private ObjectNode buildMeta(IssueRec rec, JsonNode raw) {
        ObjectNode meta = NODES.objectNode();
        meta.set("issue_label", raw.path("issue_label"));
        meta.set("issue_description", raw.path("issue_description"));
        int navigatable = 0;
        for (ObjectNode a : rec.articles) {
            if (!"part".equals(a.path("type").asText())) {
                navigatable++;
            }
        }
        meta.put("article_count", navigatable);
        ArrayNode teasers = meta.putArray("teasers");
        List<Integer> ids = new ArrayList<>();
        raw.path("_teaser_article_ids").forEach(n -> ids.add(n.asInt()));
        if (ids.isEmpty()) {
            for (ObjectNode a : rec.articles) {
                if (!"part".equals(a.path("type").asText()) && ids.size() < 3) {
                    ids.add(a.path("id").asInt());
                }
            }
        }
        for (int id : ids) {
            ObjectNode a = rec.articleById.get(id);
            if (a != null) {
                ObjectNode teaser = teasers.addObject();
                teaser.put("article_id", String.valueOf(id));
                teaser.set("headline", a.get("title"));
            }
        }
        return meta;
    }

    // ------------------------------------------------------------------------------------- resolving

    /**
     * Copies a data tree into the shape the app reads: media references become Media objects or
     * checksums, server-only keys are dropped. The key is the name the node stands under; media under
     * "thumbnail" are covers.
     */
    private JsonNode resolve(JsonNode node, Integer owner, String key, boolean substitute) throws IOException {
        if (node.isObject()) {
            if (node.has("_file")) {
                MediaFile file = register(node.get("_file").asText(), owner, key.equals("thumbnail"));
                if (node.has("_jpeg")) {
                    file.rendition = register(node.get("_jpeg").asText(), owner, false);
                }
                ObjectNode media = NODES.objectNode();
                media.put("checksum", file.checksum);
                media.put("type", node.has("type") ? node.get("type").asText() : file.contentType);
                media.put("size", file.bytes.length);
                Iterator<Map.Entry<String, JsonNode>> it = node.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (!e.getKey().startsWith("_") && !media.has(e.getKey())) {
                        media.set(e.getKey(), resolve(e.getValue(), owner, e.getKey(), substitute));
                    }
                }
                return media;
            }
            ObjectNode out = NODES.objectNode();
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!e.getKey().startsWith("_")) {
                    out.set(e.getKey(), resolve(e.getValue(), owner, e.getKey(), substitute));
                }
            }
            return out;
        }
        if (node.isArray()) {
            ArrayNode out = NODES.arrayNode();
            for (JsonNode n : node) {
                out.add(resolve(n, owner, key, substitute));
            }
            return out;
        }
        if (node.isTextual()) {
            String text = node.asText();
            if (text.startsWith("@media:")) {
                return new TextNode(register(text.substring("@media:".length()), owner, key.equals("thumbnail")).checksum);
            }
            if (substitute && text.contains("${baseUrl}")) {
                return new TextNode(text.replace("${baseUrl}", baseUrl));
            }
        }
        return node;
    }

    private MediaFile register(String path, Integer owner, boolean cover) throws IOException {
        MediaFile file = mediaByPath.get(path);
        if (file == null) {
            file = new MediaFile();
            file.path = path;
            file.bytes = readBytes(path);
            file.checksum = md5(file.bytes);
            file.contentType = contentType(path);
            file.ownerTitle = path.startsWith("media/") ? owner : null;
            mediaByPath.put(path, file);
            mediaByChecksum.put(file.checksum, file);
        }
        file.cover |= cover;
        return file;
    }

    static String contentType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }

    // ------------------------------------------------------------------------------------- queries

    /** Issues of the given titles (null: all), newest first, published within the dates (null: open). */
    List<IssueRec> issuesOf(Set<Integer> titleIds, LocalDate from, LocalDate to) {
        List<IssueRec> out = new ArrayList<>();
        for (IssueRec r : issues) {
            if ((titleIds == null || titleIds.contains(r.titleId))
                    && (from == null || !r.date.isBefore(from)) && (to == null || !r.date.isAfter(to))) {
                out.add(r);
            }
        }
        return out;
    }

    List<TemplateRec> templatesFor(int titleId, Set<String> names) {
        List<TemplateRec> out = new ArrayList<>();
        for (TemplateRec t : templates) {
            if (t.titleIds.contains(titleId) && (names == null || names.contains(t.name))) {
                out.add(t);
            }
        }
        return out;
    }

    ObjectNode templateInfo(TemplateRec t, boolean numericId) {
        ObjectNode o = NODES.objectNode();
        if (numericId) {
            o.put("id", t.id);
        } else {
            o.put("id", String.valueOf(t.id));
        }
        o.put("name", t.name);
        o.put("checksum", t.checksum);
        o.put("last_modified", t.lastModified);
        return o;
    }

    /** An article as Article.get returns it: without the document, which Article.getWithDocument adds. */
    static ObjectNode withoutDocument(ObjectNode article) {
        ObjectNode copy = article.deepCopy();
        copy.remove("document");
        copy.remove("document_format");
        copy.remove("document_schema");
        return copy;
    }
}
