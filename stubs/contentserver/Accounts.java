/*
 * Part of the stand-in for the content server (see ContentServer): what the server learns while it
 * runs - user tokens, bought access, devices, shares, bundle and context tokens. Nothing is kept after
 * the server stops.
 */
package contentserver;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Accounts {
    /** Lifetime of a context token for the REST endpoints. */
    static final long CONTEXT_TOKEN_SECONDS = 3600;
    /** Lifetime of a bundle download url. */
    static final long BUNDLE_TOKEN_MILLIS = 15 * 60 * 1000;

    enum Access { GRANTED, DENIED, TOKEN_NOT_VALID, NO_SUBSCRIPTION, TRIAL_ENDED }

    static final class Session {
        final String token;
        final ContentData.UserRec user;
        String accessToken;

        Session(String token, ContentData.UserRec user) {
            this.token = token;
            this.user = user;
        }
    }

    static final class Device {
        final String id;
        boolean pushRegistered;
        final Set<Integer> silentPushTitles = new HashSet<>();

        Device(String id) {
            this.id = id;
        }
    }

    static final class Share {
        String kind;
        int issueId;
        int articleId;
        int spreadId;
    }

    static final class Grant {
        /** Bundle: the issue. */
        int issueId;
        /** Context token: the user token it was given for, or null for nobody logged in. */
        String userToken;
        long expiresAt;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Deque<Session>> sessionsByAccount = new HashMap<>();
    /** "user:<account id>" or "device:<device id>" to "title:<id>" / "issue:<id>". */
    private final Map<String, Set<String>> entitlements = new HashMap<>();
    private final Map<String, String> redeemedPurchaseTokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Integer> shareCounts = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, Grant> bundles = new HashMap<>();
    private final Map<String, Grant> contexts = new HashMap<>();
    private final Set<String> supportCodes = new HashSet<>();

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------------------------- users

    /**
     * Issues a token. At the user's token limit a polite request is refused with -32010; an
     * impolite one ends the user's oldest token.
     */
    synchronized Session login(ContentData.UserRec user, boolean askPolite) throws RpcError {
        Deque<Session> own = sessionsByAccount.computeIfAbsent(user.accountId(), k -> new ArrayDeque<>());
        if (own.size() >= user.maxTokens) {
            if (askPolite) {
                throw new RpcError(RpcError.MAX_USER_TOKENS_REACHED,
                        "The user is logged in on " + own.size() + " devices, the most allowed");
            }
            while (own.size() >= user.maxTokens) {
                sessions.remove(own.removeFirst().token);
            }
        }
        Session session = new Session(newToken(), user);
        sessions.put(session.token, session);
        own.addLast(session);
        return session;
    }

    synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    // ------------------------------------------------------------------------------------- access

    static String userPrincipal(Session s) {
        return "user:" + s.user.accountId();
    }

    static String devicePrincipal(String deviceId) {
        return "device:" + deviceId;
    }

    synchronized void grant(String principal, String what) {
        entitlements.computeIfAbsent(principal, k -> new HashSet<>()).add(what);
    }

    private boolean entitled(String principal, int titleId, Set<Integer> issueIds) {
        Set<String> own = entitlements.get(principal);
        if (own == null) {
            return false;
        }
        if (own.contains("title:" + titleId)) {
            return true;
        }
        for (int issueId : issueIds) {
            if (own.contains("issue:" + issueId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A free title is open to all. A paid one needs a valid user token whose user has the title (from
     * the data, up to the end of the user's trial, or bought), or a purchase made on this device; any
     * issue in issueIds will do.
     */
    synchronized Access access(ContentServer.Caller caller, ContentData.TitleRec title, Set<Integer> issueIds, LocalDate today) {
        if (!title.paid) {
            return Access.GRANTED;
        }
        if (caller.deviceId != null && entitled(devicePrincipal(caller.deviceId), title.id, issueIds)) {
            return Access.GRANTED;
        }
        if (caller.token == null) {
            return Access.DENIED;
        }
        Session s = sessions.get(caller.token);
        if (s == null) {
            return Access.TOKEN_NOT_VALID;
        }
        if (entitled(userPrincipal(s), title.id, issueIds)) {
            return Access.GRANTED;
        }
        if (!s.user.titleIds.contains(title.id)) {
            return Access.NO_SUBSCRIPTION;
        }
        return s.user.trialEnds == null || !today.isAfter(s.user.trialEnds) ? Access.GRANTED : Access.TRIAL_ENDED;
    }

    /** A purchase token may be used again only by the one who redeemed it. */
    synchronized boolean redeem(String purchaseToken, String principal) {
        String previous = redeemedPurchaseTokens.putIfAbsent(purchaseToken, principal);
        return previous == null || previous.equals(principal);
    }

    // ------------------------------------------------------------------------------------- devices

    synchronized Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId == null ? "" : deviceId, Device::new);
    }

    synchronized void push(String deviceId, boolean registered) {
        device(deviceId).pushRegistered = registered;
    }

    synchronized void silentPush(String deviceId, Collection<Integer> titleIds) {
        Device d = device(deviceId);
        d.silentPushTitles.clear();
        d.silentPushTitles.addAll(titleIds);
    }

    synchronized String supportCode() {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (!supportCodes.add(code));
        return code;
    }

    // ------------------------------------------------------------------------------------- sharing

    /** Counts a share against the quota; false when the quota is used up. */
    synchronized boolean countShare(String principal, int titleId, String kind, int max) {
        String key = principal + "|" + titleId + "|" + kind;
        int used = shareCounts.getOrDefault(key, 0);
        if (used >= max) {
            return false;
        }
        shareCounts.put(key, used + 1);
        return true;
    }

    synchronized String addShare(Share share) {
        String token = newToken();
        shares.put(token, share);
        return token;
    }

    synchronized Share share(String token) {
        return shares.get(token);
    }

    // ------------------------------------------------------------------------------------- bundles and context tokens

    synchronized String addBundle(int issueId) {
        Grant g = new Grant();
        g.issueId = issueId;
        g.expiresAt = System.currentTimeMillis() + BUNDLE_TOKEN_MILLIS;
        String token = newToken();
        bundles.put(token, g);
        return token;
    }

    /** The grant behind a bundle token, or null when it is unknown or expired. */
    synchronized Grant bundle(String token) {
        Grant g = bundles.get(token);
        return g == null || g.expiresAt < System.currentTimeMillis() ? null : g;
    }

    synchronized String addContext(String userToken) {
        Grant g = new Grant();
        g.userToken = userToken;
        g.expiresAt = System.currentTimeMillis() + CONTEXT_TOKEN_SECONDS * 1000;
        String token = newToken();
        contexts.put(token, g);
        return token;
    }

    synchronized Grant context(String token) {
        Grant g = token == null ? null : contexts.get(token);
        return g == null || g.expiresAt < System.currentTimeMillis() ? null : g;
    }
}
