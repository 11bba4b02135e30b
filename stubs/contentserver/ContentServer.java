/*
 * Stand-in for the content server the reader app talks to (JSON-RPC 2.0, the REST endpoints under
 * /api/native-reader/v1/ and the media downloads), which can't be had here. A small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) that does the work from its data files in
 * /contentserver/data/ on the class path: titles, issues, articles, users and products. It keeps
 * tokens, purchases and shares in memory while it runs.
 *
 *   ContentServer server = ContentServer.start();
 *   System.setProperty("reader.baseUrl", server.baseUrl());   // before se.synenia.media.reader.Config loads,
 *   // or afterwards: Config.baseJsonRpcUrl = server.baseUrl(); Config.baseUrl = server.baseUrl() minus its last '/'
 *   ...
 *   server.stop();
 *
 * Data (stubs/contentserver/data/): "The Morning Post" (title 1, free, replica issues 1001-1003) and
 * "Business Weekly" (title 2, paid: replica issue 2001, article issues 2002 and 2003); users
 * subscriber@example.com / paper2025 (has title 2) and reader@example.com / reader2025 (free titles only,
 * one token at a time) and trial@example.com / trial2025 (had title 2 on a trial that has ended); the in-app
 * products are in app_config.json.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ContentServer {
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    final ContentData data;
    final Accounts accounts = new Accounts();
    final ObjectMapper mapper = new ObjectMapper();
    private final RpcMethods rpc;
    private final RestEndpoints rest;

    /** Who is asking: taken from the headers the app sends with every call. */
    static final class Caller {
        /** The user token from "Authorization: Bearer ...", or null when none is sent. */
        String token;
        String deviceId;
        String accept;
        String acceptEncoding;
        Map<String, String> query = new HashMap<>();
    }

    private ContentServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            data = new ContentData(baseUrl);
        } catch (RuntimeException e) {
            http.stop(0);
            throw e;
        }
        rpc = new RpcMethods(this);
        rest = new RestEndpoints(this);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free loopback port. */
    public static ContentServer start() throws IOException {
        return new ContentServer();
    }

    /** "http://127.0.0.1:<port>/": the JSON-RPC url, and the base of the media and REST urls. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Whether the device (its X-Synenia-Content-Device-Id) has registered for push, for tests. */
    public boolean isPushRegistered(String deviceId) {
        synchronized (accounts) {
            return accounts.device(deviceId).pushRegistered;
        }
    }

    /** The titles the device asked silent pushes for, for tests. */
    public Set<Integer> silentPushTitles(String deviceId) {
        synchronized (accounts) {
            return new TreeSet<>(accounts.device(deviceId).silentPushTitles);
        }
    }

    LocalDate today() {
        return LocalDate.now();
    }

    // ------------------------------------------------------------------------------------- access

    Accounts.Access access(Caller caller, ContentData.TitleRec title, Set<Integer> issueIds) {
        return accounts.access(caller, title, issueIds, today());
    }

    /**
     * Throws -32002 (a guest without access), -32005 (a user whose trial of the title has ended), -32006 (a
     * user without the title) or -32009 (unknown user token) unless the caller may read the issue.
     */
    void requireAccess(Caller caller, ContentData.IssueRec issue) throws RpcError {
        ContentData.TitleRec title = data.titles.get(issue.titleId);
        switch (access(caller, title, Collections.singleton(issue.id))) {
            case GRANTED:
                return;
            case TOKEN_NOT_VALID:
                throw new RpcError(RpcError.API_TOKEN_NOT_VALID, "The user token is not valid");
            case TRIAL_ENDED:
                throw new RpcError(RpcError.TRIAL_PERIOD_EXPIRED, "The trial of " + title.name + " has ended");
            case NO_SUBSCRIPTION:
                throw new RpcError(RpcError.SUBSCRIPTION_REQUIRED, title.name + " needs a subscription");
            default:
                throw new RpcError(RpcError.ACCESS_DENIED, "No access to " + title.name);
        }
    }

    // ------------------------------------------------------------------------------------- http

    private void handle(HttpExchange ex) throws IOException {
        try {
            Caller caller = caller(ex);
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
                handleRpc(ex, caller);
            } else if (path.startsWith("/media/get/") || path.startsWith("/api/v2/media/get/")) {
                handleMedia(ex, caller, path.substring(path.indexOf("/media/get/") + "/media/get/".length()));
            } else if (path.startsWith("/api/native-reader/v1/")) {
                rest.handle(ex, caller, path.substring("/api/native-reader/v1/".length()));
            } else if (path.startsWith("/bundle/")) {
                handleBundle(ex, caller, path.substring("/bundle/".length()));
            } else if (path.startsWith("/share/")) {
                handleShare(ex, path.substring("/share/".length()));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", bytes("Content server stand-in. JSON-RPC 2.0 by POST here."));
            } else {
                byte[] page = ContentData.readWebPage(path.substring(1));
                if (page != null) {
                    send(ex, 200, "text/html; charset=utf-8", page);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("Not found"));
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", bytes("Server error: " + e));
            } catch (IOException ignored) {
                // the response was already started
            }
        } finally {
            ex.close();
        }
    }

    private static Caller caller(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        Caller c = new Caller();
        String auth = h.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer", 0, 6)) {
            String token = auth.substring(6).trim();
            // The app sends "Bearer " when logged out, and "Bearer null" in places.
            c.token = token.isEmpty() || token.equals("null") ? null : token;
        }
        c.deviceId = h.getFirst("X-Synenia-Content-Device-Id");
        c.accept = h.getFirst("Accept");
        c.acceptEncoding = h.getFirst("Accept-Encoding");
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                c.query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    void sendJson(HttpExchange ex, int status, JsonNode json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(json));
    }

    // ------------------------------------------------------------------------------------- JSON-RPC

    private void handleRpc(HttpExchange ex, Caller caller) throws IOException {
        JsonNode request;
        try {
            request = mapper.readTree(ex.getRequestBody().readAllBytes());
        } catch (IOException e) {
            request = null;
        }
        JsonNode response;
        if (request == null) {
            response = error(null, new RpcError(RpcError.PARSE_ERROR, "Parse error"));
        } else {
            response = call(request, caller);
        }
        sendJson(ex, 200, response);
    }

    private JsonNode call(JsonNode request, Caller caller) {
        JsonNode id = request.get("id");
        // A batch (a JSON array of calls) is answered here with one Invalid request error, while
        // JSON-RPC 2.0 lets a client send an array of calls and expects an array of replies.
        if (!request.isObject() || !"2.0".equals(request.path("jsonrpc").asText()) || !request.path("method").isTextual()) {
            return error(id, new RpcError(RpcError.INVALID_REQUEST, "Invalid request"));
        }
        JsonNode params = request.get("params");
        if (params == null || params.isNull()) {
            params = mapper.createObjectNode();
        } else if (!params.isObject()) {
            return error(id, RpcError.invalidParams("Named params expected"));
        }
        // A call without an id, which JSON-RPC 2.0 treats as a notification that gets no reply, is
        // still run and answered here, with "id" left out of the reply.
        try {
            ObjectNode response = mapper.createObjectNode();
            response.put("jsonrpc", "2.0");
            response.set("id", id);
            response.set("result", rpc.call(request.get("method").asText(), (ObjectNode) params, caller));
            return response;
        } catch (RpcError e) {
            return error(id, e);
        } catch (RuntimeException e) {
            return error(id, new RpcError(RpcError.UNKNOWN, "Server error: " + e));
        }
    }

    private ObjectNode error(JsonNode id, RpcError e) {
        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id);
        ObjectNode error = response.putObject("error");
        error.put("code", e.code);
        error.put("message", e.getMessage());
        return response;
    }

    // ------------------------------------------------------------------------------------- media

    /**
     * media/get/[<title>/]<checksum>[?width=..]: the file with its own Content-Type. A PDF page goes out
     * as its JPEG when the client doesn't accept PDF or asks for a width (a thumbnail); a picture wider
     * than the width asked for is scaled down. 404 for an unknown file, 401 for a paid title's content
     * without access.
     */
    private void handleMedia(HttpExchange ex, Caller caller, String rest) throws IOException {
        String[] parts = rest.split("/");
        ContentData.MediaFile file = parts.length == 1 || parts.length == 2
                ? data.mediaByChecksum.get(parts[parts.length - 1]) : null;
        if (file == null || (parts.length == 2 && file.ownerTitle != null
                && !parts[0].equals(String.valueOf(file.ownerTitle)))) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("No such media"));
            return;
        }
        if (file.ownerTitle != null && !file.cover) {
            ContentData.TitleRec title = data.titles.get(file.ownerTitle);
            if (access(caller, title, file.issueIds) != Accounts.Access.GRANTED) {
                send(ex, 401, "text/plain; charset=utf-8", bytes("No access to " + title.name));
                return;
            }
        }
        int width = parseInt(caller.query.get("width"), 0);
        ContentData.MediaFile chosen = file;
        if (file.rendition != null && (width > 0 || !accepts(caller.accept, file.contentType))) {
            chosen = file.rendition;
        }
        byte[] body = chosen.bytes;
        if (width > 0 && chosen.contentType.startsWith("image/")) {
            body = scaled(chosen, width);
        }
        String type = chosen.contentType;
        if (type.equals("application/json") && caller.acceptEncoding != null && caller.acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, 200, type, body);
    }

    private static boolean accepts(String accept, String type) {
        if (accept == null || accept.isBlank()) {
            return true;
        }
        String lower = accept.toLowerCase(Locale.ROOT);
        return lower.contains(type) || lower.contains("*/*");
    }

    private static byte[] scaled(ContentData.MediaFile file, int width) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
        if (image == null || image.getWidth() <= width) {
            return file.bytes;
        }
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        boolean png = file.contentType.equals("image/png");
        BufferedImage small = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, png ? "png" : "jpeg", out);
        return out.toByteArray();
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ------------------------------------------------------------------------------------- bundle

    /**
     * bundle/<token>: the issue as one zip: issue.json, articles.json, issue_meta.json, media/<checksum>,
     * templates/templates.json + templates/template_<checksum>.zip, schemas/<checksum>.json. Pages are
     * PDFs when the client accepts "application/zip+pdf", else their JPEGs.
     */
    private void handleBundle(HttpExchange ex, Caller caller, String token) throws IOException {
        Accounts.Grant grant = accounts.bundle(token);
        if (grant == null) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("Unknown or expired bundle"));
            return;
        }
        ContentData.IssueRec issue = data.issuesById.get(grant.issueId);
        boolean pdf = caller.accept == null || caller.accept.contains("application/zip+pdf");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            put(zip, "issue.json", mapper.writeValueAsBytes(issue.issue));
            put(zip, "articles.json", mapper.writeValueAsBytes(issue.articles));
            put(zip, "issue_meta.json", mapper.writeValueAsBytes(issue.meta));
            for (String checksum : issue.mediaChecksums) {
                ContentData.MediaFile file = data.mediaByChecksum.get(checksum);
                if (!pdf && file.rendition != null) {
                    file = file.rendition;
                }
                put(zip, "media/" + checksum, file.bytes);
            }
            List<ContentData.TemplateRec> templates = data.templatesFor(issue.titleId, issue.templateNames);
            if (!templates.isEmpty()) {
                ArrayNode infos = mapper.createArrayNode();
                for (ContentData.TemplateRec t : templates) {
                    infos.add(data.templateInfo(t, false));
                    put(zip, "templates/template_" + t.checksum + ".zip", data.mediaByChecksum.get(t.checksum).bytes);
                }
                put(zip, "templates/templates.json", mapper.writeValueAsBytes(infos));
            }
            for (String checksum : issue.schemaChecksums) {
                put(zip, "schemas/" + checksum + ".json", data.mediaByChecksum.get(checksum).bytes);
            }
        }
        send(ex, 200, "application/zip", buffer.toByteArray());
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    // ------------------------------------------------------------------------------------- shared links

    private void handleShare(HttpExchange ex, String token) throws IOException {
        Accounts.Share share = accounts.share(token);
        if (share == null) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("Unknown link"));
            return;
        }
        ContentData.IssueRec issue = data.issuesById.get(share.issueId);
        String heading;
        if (share.kind.equals("article")) {
            heading = issue.articleById.get(share.articleId).path("title").asText();
        } else {
            heading = issue.issue.path("name").asText() + ", spread " + share.spreadId;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(heading)
                + "</title></head><body><h1>" + escape(heading) + "</h1><p>"
                + escape(data.titles.get(issue.titleId).name + ", " + issue.date) + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", bytes(html));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static List<Integer> ints(JsonNode node) {
        List<Integer> out = new ArrayList<>();
        if (node == null || node.isNull() || node.isMissingNode()) {
            return out;
        }
        if (node.isArray()) {
            node.forEach(n -> out.add(n.asInt()));
        } else if (node.isTextual()) {
            for (String part : node.asText().split(",")) {
                if (!part.isBlank()) {
                    out.add(Integer.parseInt(part.trim()));
                }
            }
        } else {
            out.add(node.asInt());
        }
        return out;
    }
}
