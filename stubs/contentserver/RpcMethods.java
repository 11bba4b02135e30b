/*
 * Part of the stand-in for the content server (see ContentServer): the JSON-RPC methods the app calls,
 * with the params it sends and the result shapes it reads (net.SyneniaContentApi, net.AuthenticationApi).
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RpcMethods {
    private final ContentServer server;
    private final ContentData data;
    private final Accounts accounts;

    RpcMethods(ContentServer server) {
        this.server = server;
        this.data = server.data;
        this.accounts = server.accounts;
    }

    JsonNode call(String method, ObjectNode p, ContentServer.Caller c) throws RpcError {
        switch (method) {
            case "App.getConfiguration": return data.appConfig.deepCopy();
            case "App.getCustomStrings": return data.customStrings.deepCopy();
            case "User.getToken": return getToken(p);
            case "User.getTokenByAccessToken": return getTokenByAccessToken(p);
            case "User.getTokenByAuthorizationCode": return getTokenByAuthorizationCode(p);
            case "User.updateAccessToken": return updateAccessToken(p, c);
            case "User.isTokenValid": requireSession(c); return BooleanNode.TRUE;
            case "User.getInfo": return requireSession(c).user.userInfo.deepCopy();
            case "Title.getAllAvailable": return getAllAvailable(p, c);
            case "Title.getAllAvailableTitleGroups": return titleGroups(c);
            case "Title.getAllActiveAds": return activeAds(p);
            case "Issue.getLatest": return infos(latest(p));
            case "Issue.getForCarousel": return infos(carousel(p));
            case "Issue.getCollection": return collection(p);
            case "Issue.Search": return search(p, c);
            case "Issue.hasAccess": server.requireAccess(c, issue(p)); return BooleanNode.TRUE;
            case "Issue.get": return getIssue(p, c);
            case "Issue.getMeta": return issue(p).meta.deepCopy();
            case "Issue.getBundleToken": return bundleToken(p, c);
            case "Article.get": return articles(p, c, false);
            case "Article.getWithDocument": return articles(p, c, true);
            case "Template.getInfo": return templateInfo(p);
            case "Sharing.shareArticle": return shareArticle(p, c);
            case "Sharing.shareSpread": return shareSpread(p, c);
            case "Device.report": return BooleanNode.TRUE;
            case "Device.registerPush": accounts.push(c.deviceId, true); return BooleanNode.TRUE;
            case "Device.unregisterPush": accounts.push(c.deviceId, false); return BooleanNode.TRUE;
            case "Device.registerSilentPush": return registerSilentPush(p, c);
            case "Device.unregisterSilentPush": accounts.silentPush(c.deviceId, Collections.emptyList()); return BooleanNode.TRUE;
            case "Device.supportCode": return data.mapper.createObjectNode().put("code", accounts.supportCode());
            case "Device.purchase": return purchase(p, c);
            default: throw new RpcError(RpcError.METHOD_NOT_FOUND, "Method not found: " + method);
        }
    }

    // ------------------------------------------------------------------------------------- params

    static int intParam(ObjectNode p, String name) throws RpcError {
        JsonNode n = p.get(name);
        if (n == null || n.isNull()) {
            throw RpcError.invalidParams("Missing param " + name);
        }
        if (n.isIntegralNumber() || (n.isTextual() && n.asText().matches("-?\\d+"))) {
            return n.asInt();
        }
        throw RpcError.invalidParams("Param " + name + " must be an integer");
    }

    static int intParam(ObjectNode p, String name, int fallback) throws RpcError {
        return p.hasNonNull(name) ? intParam(p, name) : fallback;
    }

    static String textParam(ObjectNode p, String name) throws RpcError {
        JsonNode n = p.get(name);
        if (n == null || n.isNull() || !n.isValueNode()) {
            throw RpcError.invalidParams("Missing param " + name);
        }
        return n.asText();
    }

    static List<Integer> intListParam(ObjectNode p, String name) throws RpcError {
        try {
            return ContentServer.ints(p.get(name));
        } catch (NumberFormatException e) {
            throw RpcError.invalidParams("Param " + name + " must be a list of integers");
        }
    }

    static LocalDate dateParam(ObjectNode p, String name) throws RpcError {
        JsonNode n = p.get(name);
        if (n == null || n.isNull() || n.asText().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(n.asText());
        } catch (DateTimeParseException e) {
            throw RpcError.invalidParams("Param " + name + " must be a date yyyy-MM-dd");
        }
    }

    ContentData.TitleRec title(int titleId) throws RpcError {
        ContentData.TitleRec t = data.titles.get(titleId);
        if (t == null) {
            throw RpcError.invalidParams("Unknown title " + titleId);
        }
        return t;
    }

    ContentData.IssueRec issue(ObjectNode p) throws RpcError {
        int issueId = intParam(p, "issue_id");
        ContentData.IssueRec issue = data.issuesById.get(issueId);
        if (issue == null) {
            throw RpcError.invalidParams("Unknown issue " + issueId);
        }
        if (p.hasNonNull("title_id") && intParam(p, "title_id") != issue.titleId) {
            throw RpcError.invalidParams("Issue " + issueId + " is not in title " + intParam(p, "title_id"));
        }
        return issue;
    }

    private Accounts.Session requireSession(ContentServer.Caller c) throws RpcError {
        Accounts.Session s = accounts.session(c.token);
        if (s == null) {
            throw new RpcError(RpcError.API_TOKEN_NOT_VALID, "The user token is not valid");
        }
        return s;
    }

    // ------------------------------------------------------------------------------------- users

    private ObjectNode tokenResult(Accounts.Session s) {
        ObjectNode result = data.mapper.createObjectNode();
        ObjectNode d = result.putObject("data");
        d.put("token", s.token);
        d.set("user_info", s.user.userInfo.deepCopy());
        return result;
    }

    private JsonNode getToken(ObjectNode p) throws RpcError {
        String username = textParam(p, "username");
        String password = textParam(p, "password");
        boolean askPolite = !p.has("ask_polite") || p.get("ask_polite").asBoolean(true);
        String name = username.trim();
        for (ContentData.UserRec u : data.users) {
            boolean known = u.username.equalsIgnoreCase(name)
                    || u.userInfo.path("email").asText().equalsIgnoreCase(name)
                    || (!name.isEmpty() && u.userInfo.path("customer_number").asText().equals(name));
            if (known && u.password.equals(password)) {
                return tokenResult(accounts.login(u, askPolite));
            }
        }
        throw new RpcError(RpcError.VALIDATION_FAILED, "Wrong username or password");
    }

    private JsonNode getTokenByAccessToken(ObjectNode p) throws RpcError {
        String accessToken = textParam(p, "access_token");
        for (ContentData.UserRec u : data.users) {
            if (u.accessTokens.contains(accessToken)) {
                Accounts.Session s = accounts.login(u, false);
                s.accessToken = accessToken;
                return tokenResult(s);
            }
        }
        throw new RpcError(RpcError.VALIDATION_FAILED, "Unknown access token");
    }

    private JsonNode getTokenByAuthorizationCode(ObjectNode p) throws RpcError {
        String code = p.path("authorization_code").asText("");
        for (ContentData.UserRec u : data.users) {
            if (u.authorizationCodes.contains(code)) {
                return tokenResult(accounts.login(u, false));
            }
        }
        throw new RpcError(RpcError.VALIDATION_FAILED, "Unknown authorization code");
    }

    private JsonNode updateAccessToken(ObjectNode p, ContentServer.Caller c) throws RpcError {
        Accounts.Session s = requireSession(c);
        s.accessToken = textParam(p, "access_token");
        return BooleanNode.TRUE;
    }

    // ------------------------------------------------------------------------------------- titles

    /** A title is searchable for whoever may read all of it (one bought issue is not enough). */
    boolean searchable(ContentServer.Caller c, ContentData.TitleRec t) {
        return server.access(c, t, Collections.emptySet()) == Accounts.Access.GRANTED;
    }

    ArrayNode titles(ContentServer.Caller c, boolean rest) {
        List<ContentData.TitleRec> sorted = new ArrayList<>(data.titles.values());
        sorted.sort((a, b) -> Integer.compare(a.json.path("sortorder").asInt(), b.json.path("sortorder").asInt()));
        ArrayNode out = data.mapper.createArrayNode();
        for (ContentData.TitleRec t : sorted) {
            ObjectNode json = t.json.deepCopy();
            json.put("user_searchable", searchable(c, t));
            if (rest) {
                List<ContentData.IssueRec> own = data.issuesOf(Collections.singleton(t.id), null, null);
                json.put("latest_publish_date", own.isEmpty() ? null : own.get(0).date.toString());
                String newest = null;
                for (ContentData.IssueRec r : own) {
                    if (newest == null || java.time.OffsetDateTime.parse(r.lastModified)
                            .isAfter(java.time.OffsetDateTime.parse(newest))) {
                        newest = r.lastModified;
                    }
                }
                json.put("latest_publish_date_including_versions", newest);
            }
            out.add(json);
        }
        return out;
    }

    private JsonNode getAllAvailable(ObjectNode p, ContentServer.Caller c) throws RpcError {
        if (p.hasNonNull("user_preferred_title_id")) {
            ContentData.TitleRec preferred = title(intParam(p, "user_preferred_title_id"));
            if (!preferred.json.path("is_user_preferred_option").asBoolean()) {
                throw RpcError.invalidParams("Title " + preferred.id + " can't be a preferred title");
            }
        }
        return titles(c, false);
    }

    /** The groups from the data, and for a logged-in user the titles they subscribe to. */
    private JsonNode titleGroups(ContentServer.Caller c) {
        ArrayNode out = data.mapper.createArrayNode();
        data.titleGroups.forEach(g -> out.add(g.deepCopy()));
        Accounts.Session s = accounts.session(c.token);
        if (s != null) {
            ObjectNode subscribed = out.addObject();
            subscribed.put("type", "subscription_titles");
            ArrayNode ids = subscribed.putArray("title_ids");
            for (ContentData.TitleRec t : data.titles.values()) {
                if (t.paid && server.access(c, t, Collections.emptySet()) == Accounts.Access.GRANTED) {
                    ids.add(t.id);
                }
            }
        }
        return out;
    }

    ArrayNode ads(int titleId) {
        ArrayNode list = data.mapper.createArrayNode();
        data.adsByTitle.getOrDefault(titleId, Collections.emptyList()).forEach(a -> list.add(a.deepCopy()));
        return list;
    }

    private JsonNode activeAds(ObjectNode p) throws RpcError {
        ObjectNode result = data.mapper.createObjectNode();
        result.set("interstitials", ads(title(intParam(p, "title_id")).id));
        return result;
    }

    // ------------------------------------------------------------------------------------- issue lists

    ArrayNode infos(List<ContentData.IssueRec> issues) {
        ArrayNode out = data.mapper.createArrayNode();
        issues.forEach(r -> out.add(r.info.deepCopy()));
        return out;
    }

    private static List<ContentData.IssueRec> limit(List<ContentData.IssueRec> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = limit > 0 ? Math.min(from + limit, list.size()) : list.size();
        return new ArrayList<>(list.subList(from, to));
    }

    private List<ContentData.IssueRec> latest(ObjectNode p) throws RpcError {
        ContentData.TitleRec t = title(intParam(p, "title_id"));
        int limit = intParam(p, "limit", 15);
        JsonNode filter = p.path("filter");
        if (filter.has("historic_collection")) {
            List<Map.Entry<Integer, String>> offsets = new ArrayList<>();
            for (JsonNode f : filter.get("historic_collection")) {
                offsets.add(Map.entry(f.path("amount").asInt(), f.path("interval").asText("year")));
            }
            return limit(historic(t.id, offsets), 0, limit);
        }
        List<ContentData.IssueRec> list = data.issuesOf(Collections.singleton(t.id), null, null);
        if (filter.has("issue_ids")) {
            Set<Integer> ids = new HashSet<>(ContentServer.ints(filter.get("issue_ids")));
            list.removeIf(r -> !ids.contains(r.id));
        }
        return limit(list, 0, limit);
    }

    /** For each offset back from today, the newest issue published on or before that day. */
    List<ContentData.IssueRec> historic(int titleId, List<Map.Entry<Integer, String>> offsets) throws RpcError {
        Set<ContentData.IssueRec> out = new LinkedHashSet<>();
        for (Map.Entry<Integer, String> o : offsets) {
            LocalDate day;
            switch (o.getValue()) {
                case "day": day = server.today().minusDays(o.getKey()); break;
                case "week": day = server.today().minusWeeks(o.getKey()); break;
                case "month": day = server.today().minusMonths(o.getKey()); break;
                case "year": day = server.today().minusYears(o.getKey()); break;
                default: throw RpcError.invalidParams("Unknown interval " + o.getValue());
            }
            List<ContentData.IssueRec> before = data.issuesOf(Collections.singleton(titleId), null, day);
            if (!before.isEmpty()) {
                out.add(before.get(0));
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Issues of the titles, newest first. With number_of_days > 0 only those published in that many
     * days, ending start_day days before today.
     */
    List<ContentData.IssueRec> carousel(List<Integer> titleIds, int numberOfDays, int startDay) throws RpcError {
        for (int id : titleIds) {
            title(id);
        }
        LocalDate to = null;
        LocalDate from = null;
        if (numberOfDays > 0) {
            to = server.today().minusDays(Math.max(startDay, 0));
            from = to.minusDays(numberOfDays - 1L);
        }
        return data.issuesOf(new HashSet<>(titleIds), from, to);
    }

    private List<ContentData.IssueRec> carousel(ObjectNode p) throws RpcError {
        return carousel(intListParam(p, "title_ids"), intParam(p, "number_of_days", 0), intParam(p, "start_day", 0));
    }

    List<ContentData.IssueRec> collection(List<Integer> titleIds, LocalDate from, LocalDate to) throws RpcError {
        for (int id : titleIds) {
            title(id);
        }
        return data.issuesOf(new HashSet<>(titleIds), from, to);
    }

    private JsonNode collection(ObjectNode p) throws RpcError {
        List<ContentData.IssueRec> all = collection(intListParam(p, "title_ids"), dateParam(p, "from_date"), dateParam(p, "to_date"));
        ObjectNode result = data.mapper.createObjectNode();
        result.put("total_count", all.size());
        result.set("issues", infos(limit(all, intParam(p, "offset", 0), intParam(p, "limit", 0))));
        return result;
    }

    // ------------------------------------------------------------------------------------- search

    /**
     * Every article (parts aside) whose headline or text holds all the words searched for, in the titles asked for
     * that the caller may read, newest issue first. Replica issues give "replica" hits (the page the
     * article starts on), others "article" hits.
     */
    ObjectNode search(ContentServer.Caller c, String text, List<Integer> titleIds, LocalDate from, LocalDate to,
            int offset, int limit) throws RpcError {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        Set<Integer> searchable = new HashSet<>();
        for (int id : titleIds) {
            if (searchable(c, title(id))) {
                searchable.add(id);
            }
        }
        List<ObjectNode> hits = new ArrayList<>();
        if (!text.isBlank()) {
            for (ContentData.IssueRec r : data.issuesOf(searchable, from, to)) {
                for (ObjectNode a : r.articles) {
                    if ("part".equals(a.path("type").asText())) {
                        continue; // shown inside the article it belongs to
                    }
                    int aid = a.path("id").asInt();
                    String haystack = r.searchText.get(aid);
                    boolean all = true;
                    for (String w : words) {
                        all &= haystack.contains(w);
                    }
                    if (all) {
                        hits.add(hit(r, a, words[0]));
                    }
                }
            }
        }
        ObjectNode result = data.mapper.createObjectNode();
        ArrayNode page = result.putArray("search_results");
        int start = Math.min(Math.max(offset, 0), hits.size());
        int end = limit > 0 ? Math.min(start + limit, hits.size()) : hits.size();
        hits.subList(start, end).forEach(page::add);
        result.put("total_count", hits.size());
        return result;
    }

    private ObjectNode hit(ContentData.IssueRec r, ObjectNode a, String word) {
        int aid = a.path("id").asInt();
        Object[] first = r.firstPage.get(aid);
        boolean replica = "replica".equals(r.defaultView) && first != null;
        ObjectNode h = data.mapper.createObjectNode();
        h.put("type", replica ? "replica" : "article");
        h.set("headline", a.get("title"));
        h.put("excerpt", excerpt(r.plainText.get(aid), word));
        h.set("description", r.issue.get("name"));
        ObjectNode issue = h.putObject("issue");
        issue.put("id", r.id);
        issue.put("publication_date", r.date.toString());
        issue.put("default_view", r.defaultView);
        ObjectNode title = h.putObject("title");
        title.put("id", r.titleId);
        title.put("name", data.titles.get(r.titleId).name);
        if (r.sectionOf.containsKey(aid)) {
            h.set("section", r.sectionOf.get(aid).deepCopy());
        }
        ObjectNode article = h.putObject("article");
        article.put("id", aid);
        article.put("article_version_id", 1);
        article.put("spread_no", first == null ? 0 : (Integer) first[1]);
        article.put("page_no", first == null ? 0 : (Integer) first[2]);
        ArrayNode authors = article.putArray("authors");
        r.authors.getOrDefault(aid, Collections.emptyList()).forEach(authors::add);
        String media = null;
        if (replica) {
            ObjectNode rep = h.putObject("replica");
            rep.put("spread_id", (Integer) first[0]);
            rep.put("spread_no", (Integer) first[1]);
            rep.put("page_no", (Integer) first[2]);
            media = (String) first[3];
        } else if (a.path("media").size() > 0) {
            media = a.path("media").get(0).path("checksum").asText();
        } else if (r.issue.hasNonNull("thumbnail")) {
            media = r.issue.get("thumbnail").path("checksum").asText();
        }
        if (media != null) {
            h.putObject("media").put("checksum", media);
        }
        return h;
    }

    /** About 160 characters of the text around the first place the word is found, cut at spaces. */
    private static String excerpt(String text, String word) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(word);
        int start = at < 60 ? 0 : text.indexOf(' ', at - 60) + 1;
        int end = Math.min(text.length(), start + 160);
        if (end < text.length() && text.lastIndexOf(' ', end) > start) {
            end = text.lastIndexOf(' ', end);
        }
        return (start > 0 ? "..." : "") + text.substring(start, end).trim() + (end < text.length() ? "..." : "");
    }

    private JsonNode search(ObjectNode p, ContentServer.Caller c) throws RpcError {
        return search(c, p.path("search_text").asText(""), intListParam(p, "title_ids"), dateParam(p, "from_date"),
                dateParam(p, "to_date"), intParam(p, "offset", 0), intParam(p, "limit", 0));
    }

    // ------------------------------------------------------------------------------------- issues and articles

    private JsonNode getIssue(ObjectNode p, ContentServer.Caller c) throws RpcError {
        intParam(p, "title_id");
        ContentData.IssueRec issue = issue(p);
        server.requireAccess(c, issue);
        return issue.issue.deepCopy();
    }

    private JsonNode bundleToken(ObjectNode p, ContentServer.Caller c) throws RpcError {
        intParam(p, "title_id");
        ContentData.IssueRec issue = issue(p);
        server.requireAccess(c, issue);
        // The whole issue is sent every time, so a previous token needs nothing more than checking.
        ObjectNode result = data.mapper.createObjectNode();
        String token = accounts.addBundle(issue.id);
        result.put("token", token);
        result.put("url", server.baseUrl() + "bundle/" + token);
        return result;
    }

    private JsonNode articles(ObjectNode p, ContentServer.Caller c, boolean withDocument) throws RpcError {
        ContentData.IssueRec issue = issue(p);
        server.requireAccess(c, issue);
        ArrayNode out = data.mapper.createArrayNode();
        for (int id : intListParam(p, "article_id")) {
            ObjectNode a = issue.articleById.get(id);
            if (a != null) {
                out.add(withDocument ? a.deepCopy() : ContentData.withoutDocument(a));
            }
        }
        return out;
    }

    private JsonNode templateInfo(ObjectNode p) throws RpcError {
        ContentData.TitleRec t = title(intParam(p, "title_id"));
        Set<String> names = new HashSet<>();
        p.path("name").forEach(n -> names.add(n.asText()));
        if (p.path("name").isTextual()) {
            names.add(p.get("name").asText());
        }
        ArrayNode out = data.mapper.createArrayNode();
        data.templatesFor(t.id, names).forEach(tr -> out.add(data.templateInfo(tr, false)));
        return out;
    }

    // ------------------------------------------------------------------------------------- sharing

    private String principal(ContentServer.Caller c) {
        Accounts.Session s = accounts.session(c.token);
        return s != null ? Accounts.userPrincipal(s) : Accounts.devicePrincipal(String.valueOf(c.deviceId));
    }

    private JsonNode share(ContentServer.Caller c, ContentData.IssueRec issue, Accounts.Share share, int max) throws RpcError {
        ContentData.TitleRec t = data.titles.get(issue.titleId);
        if (max <= 0) {
            throw new RpcError(RpcError.SHARING_RESOURCE_NOT_ALLOWED, t.name + " can't be shared");
        }
        server.requireAccess(c, issue);
        if (!accounts.countShare(principal(c), t.id, share.kind, max)) {
            throw new RpcError(RpcError.NO_QUOTA_LEFT_FOR_SHARING_RESOURCE, "All " + max + " shares are used");
        }
        ObjectNode result = data.mapper.createObjectNode();
        result.put("link", server.baseUrl() + "share/" + accounts.addShare(share));
        return result;
    }

    private JsonNode shareArticle(ObjectNode p, ContentServer.Caller c) throws RpcError {
        ContentData.IssueRec issue = issue(p);
        int articleId = intParam(p, "article_id");
        if (!issue.articleById.containsKey(articleId)) {
            throw RpcError.invalidParams("Unknown article " + articleId);
        }
        Accounts.Share share = new Accounts.Share();
        share.kind = "article";
        share.issueId = issue.id;
        share.articleId = articleId;
        return share(c, issue, share, data.titles.get(issue.titleId).maxArticleShares);
    }

    private JsonNode shareSpread(ObjectNode p, ContentServer.Caller c) throws RpcError {
        int spreadId = intParam(p, "spread_id");
        ContentData.IssueRec issue = data.spreadIssue.get(spreadId);
        if (issue == null) {
            throw RpcError.invalidParams("Unknown spread " + spreadId);
        }
        Accounts.Share share = new Accounts.Share();
        share.kind = "spread";
        share.issueId = issue.id;
        share.spreadId = spreadId;
        return share(c, issue, share, data.titles.get(issue.titleId).maxSpreadShares);
    }

    // ------------------------------------------------------------------------------------- devices

    private JsonNode registerSilentPush(ObjectNode p, ContentServer.Caller c) throws RpcError {
        List<Integer> ids = intListParam(p, "title_ids");
        for (int id : ids) {
            title(id);
        }
        accounts.silentPush(c.deviceId, ids);
        return BooleanNode.TRUE;
    }

    /**
     * Checks a Play purchase against the products in the app config: -32011 for a product that isn't
     * there or isn't active, -32012 for a payload that isn't this purchase (or a token someone else
     * redeemed), -32013 for a purchase not in the purchased state, -32014 for a single-issue product
     * without an issue of its titles. A valid one gives the buyer (the logged-in user, else the device)
     * access to the product's titles, or to the one issue.
     */
    private JsonNode purchase(ObjectNode p, ContentServer.Caller c) throws RpcError {
        String packageName = textParam(p, "package_name");
        String productName = textParam(p, "product_name");
        ObjectNode product = null;
        for (ObjectNode candidate : data.products) {
            if (candidate.path("package_name").asText().equals(packageName)
                    && candidate.path("product_name").asText().equals(productName)
                    && candidate.path("active").asBoolean()) {
                product = candidate;
            }
        }
        if (product == null) {
            throw new RpcError(RpcError.PURCHASE_PRODUCT_NOT_FOUND, "No product " + productName);
        }
        JsonNode payload;
        try {
            payload = data.mapper.readTree(p.path("payload").asText(""));
        } catch (Exception e) {
            payload = null;
        }
        if (payload == null || !payload.isObject() || payload.path("purchaseToken").asText("").isEmpty()
                || !productName.equals(payload.path("productId").asText())
                || (payload.has("packageName") && !packageName.equals(payload.get("packageName").asText()))) {
            throw new RpcError(RpcError.PURCHASE_TOKEN_NOT_VALID, "The purchase is not valid");
        }
        if (payload.has("purchaseState") && payload.get("purchaseState").asInt() != 0) {
            throw new RpcError(RpcError.PURCHASE_COULD_NOT_BE_VALIDATED, "The purchase is not completed");
        }
        Set<Integer> titleIds = new HashSet<>(ContentServer.ints(product.get("title_ids")));
        String what;
        if ("subscription".equals(product.path("purchase_type").asText())) {
            what = null;
        } else {
            ContentData.IssueRec issue = p.hasNonNull("resource_id") ? data.issuesById.get(intParam(p, "resource_id")) : null;
            if (issue == null || !titleIds.contains(issue.titleId)) {
                throw new RpcError(RpcError.PURCHASE_RESOURCE_ID_NOT_VALID, "No issue for this product");
            }
            what = "issue:" + issue.id;
        }
        String principal = principal(c);
        if (!accounts.redeem(payload.get("purchaseToken").asText(), principal)) {
            throw new RpcError(RpcError.PURCHASE_TOKEN_NOT_VALID, "The purchase belongs to someone else");
        }
        if (what != null) {
            accounts.grant(principal, what);
        } else {
            for (int id : titleIds) {
                accounts.grant(principal, "title:" + id);
            }
        }
        return BooleanNode.TRUE;
    }
}
