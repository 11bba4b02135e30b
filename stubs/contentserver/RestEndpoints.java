/*
 * Part of the stand-in for the content server (see ContentServer): the REST endpoints under
 * /api/native-reader/v1/ (se.synenia.prenlyapi.api.PrenlyRestApi and PrenlyCachedRestApi). The
 * context-token endpoint takes the user token; the others take the context token it gives out, as
 * "Authorization: Bearer <context token>", and answer 401 without a valid one.
 */
package contentserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RestEndpoints {
    private final ContentServer server;
    private final ContentData data;
    private final Accounts accounts;
    private final RpcMethods rpc;

    RestEndpoints(ContentServer server) {
        this.server = server;
        this.data = server.data;
        this.accounts = server.accounts;
        this.rpc = new RpcMethods(server);
    }

    private static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    void handle(HttpExchange ex, ContentServer.Caller caller, String path) throws IOException {
        try {
            server.sendJson(ex, 200, route(caller, path.split("/")));
        } catch (Status s) {
            error(ex, s.code, s.getMessage());
        } catch (RpcError e) {
            error(ex, e.code == RpcError.INVALID_PARAMS ? 404 : 400, e.getMessage());
        } catch (NumberFormatException | DateTimeParseException e) {
            error(ex, 400, "Bad parameter: " + e.getMessage());
        }
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        ObjectNode body = data.mapper.createObjectNode();
        body.put("error", message);
        server.sendJson(ex, status, body);
    }

    private ObjectNode route(ContentServer.Caller caller, String[] p) throws Status, RpcError {
        if (p.length == 1 && p[0].equals("context-token")) {
            return contextToken(caller);
        }
        ContentServer.Caller user = userBehindContext(caller);
        Map<String, String> q = caller.query;
        if (p[0].equals("titles")) {
            if (p.length == 1) {
                if (q.containsKey("user_preferred_title_id") && !q.get("user_preferred_title_id").isEmpty()) {
                    rpc.title(Integer.parseInt(q.get("user_preferred_title_id")));
                }
                ObjectNode out = data.mapper.createObjectNode();
                out.set("titles", rpc.titles(user, true));
                return out;
            }
            int titleId = rpc.title(Integer.parseInt(p[1])).id;
            if (p.length == 3 && p[2].equals("issues")) {
                Set<Integer> ids = new HashSet<>(ints(q.get("issue_ids")));
                List<ContentData.IssueRec> list = data.issuesOf(Collections.singleton(titleId), null, null);
                list.removeIf(r -> !ids.contains(r.id));
                return issueList(list, list.size());
            }
            if (p.length == 4 && p[2].equals("issues") && p[3].equals("latest")) {
                List<ContentData.IssueRec> list = data.issuesOf(Collections.singleton(titleId), null, null);
                return issueList(first(list, ContentServer.parseInt(q.get("limit"), 15)), list.size());
            }
            if (p.length == 4 && p[2].equals("issues") && p[3].equals("backflashes")) {
                List<Map.Entry<Integer, String>> offsets = new ArrayList<>();
                for (String d : split(q.get("duration_offsets"))) {
                    Period period = Period.parse(d);
                    if (period.getYears() > 0) offsets.add(Map.entry(period.getYears(), "year"));
                    if (period.getMonths() > 0) offsets.add(Map.entry(period.getMonths(), "month"));
                    if (period.getDays() > 0) offsets.add(Map.entry(period.getDays(), "day"));
                }
                List<ContentData.IssueRec> list = rpc.historic(titleId, offsets);
                return issueList(list, list.size());
            }
            if (p.length == 3 && p[2].equals("templates")) {
                Set<String> names = new HashSet<>(split(q.get("template_names")));
                ArrayNode list = data.mapper.createArrayNode();
                data.templatesFor(titleId, names).forEach(t -> list.add(data.templateInfo(t, true)));
                ObjectNode out = data.mapper.createObjectNode();
                out.set("templates", list);
                return out;
            }
            if (p.length == 3 && p[2].equals("interstitial-ads")) {
                ObjectNode out = data.mapper.createObjectNode();
                out.set("interstitial_ads", rpc.ads(titleId));
                return out;
            }
        } else if (p[0].equals("issues") && p.length == 2) {
            List<Integer> titleIds = ints(q.get("title_ids"));
            switch (p[1]) {
                case "search":
                    return rpc.search(user, q.getOrDefault("search_text", ""), titleIds, date(q.get("from_date")),
                            date(q.get("to_date")), ContentServer.parseInt(q.get("offset"), 0),
                            ContentServer.parseInt(q.get("limit"), 0));
                case "carousel": {
                    List<ContentData.IssueRec> list = rpc.carousel(titleIds,
                            ContentServer.parseInt(q.get("number_of_days"), 0), ContentServer.parseInt(q.get("start_day"), 0));
                    return issueList(list, list.size());
                }
                case "collection": {
                    List<ContentData.IssueRec> list = rpc.collection(titleIds, null, null);
                    return issueList(first(list, ContentServer.parseInt(q.get("limit"), 0)), list.size());
                }
                default:
                    break;
            }
        } else if (p[0].equals("issues") && p.length == 3) {
            ContentData.IssueRec issue = data.issuesById.get(Integer.parseInt(p[1]));
            if (issue == null) {
                throw new Status(404, "Unknown issue " + p[1]);
            }
            if (p[2].equals("meta")) {
                ObjectNode out = data.mapper.createObjectNode();
                out.set("meta", issue.meta.deepCopy());
                return out;
            }
            if (p[2].equals("articles")) {
                if (server.access(user, data.titles.get(issue.titleId), Collections.singleton(issue.id))
                        != Accounts.Access.GRANTED) {
                    throw new Status(403, "No access to " + data.titles.get(issue.titleId).name);
                }
                ObjectNode out = data.mapper.createObjectNode();
                ArrayNode list = out.putArray("articles");
                for (ObjectNode a : issue.articles) {
                    ObjectNode copy = a.deepCopy();
                    copy.put("title_id", issue.titleId);
                    list.add(copy);
                }
                return out;
            }
        }
        throw new Status(404, "No such endpoint");
    }

    /** A context token for whoever sends the user token (none: nobody logged in). */
    private ObjectNode contextToken(ContentServer.Caller caller) throws Status {
        if (caller.token != null && accounts.session(caller.token) == null) {
            throw new Status(401, "The user token is not valid");
        }
        ObjectNode out = data.mapper.createObjectNode();
        out.put("token", accounts.addContext(caller.token));
        out.put("expires_in", Accounts.CONTEXT_TOKEN_SECONDS);
        return out;
    }

    /** The caller as the user the context token was given to. */
    private ContentServer.Caller userBehindContext(ContentServer.Caller caller) throws Status {
        Accounts.Grant grant = accounts.context(caller.token);
        if (grant == null) {
            throw new Status(401, "Missing, unknown or expired context token");
        }
        ContentServer.Caller user = new ContentServer.Caller();
        user.token = grant.userToken;
        user.deviceId = caller.deviceId;
        return user;
    }

    private ObjectNode issueList(List<ContentData.IssueRec> issues, int size) {
        ObjectNode out = data.mapper.createObjectNode();
        out.put("size", size);
        out.set("issues", rpc.infos(issues));
        return out;
    }

    private static List<ContentData.IssueRec> first(List<ContentData.IssueRec> list, int limit) {
        return limit > 0 && limit < list.size() ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.isBlank()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static List<Integer> ints(String csv) {
        return ContentServer.ints(csv == null ? null : new TextNode(csv));
    }

    private static LocalDate date(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : LocalDate.parse(s);
    }
}
