// Stand-in for the C1 sign-in and subscription service (API and CIP) and its SSO login page,
// which this machine cannot reach. Not a rebuild: a plain server that answers the calls the C1
// connector SDK makes (remoting/C1Service, C1CipService) in the JSON shapes its response classes
// read, so login, session validation, entitlement lookup, device registration, event tracking and
// purchase registration run. It opens sessions only for a login/password a test added (addUser)
// on the login page; it grants no entitlement unless a test's own Java call does
// (grantEntitlement); purchases are recorded and never validated, so they grant nothing. It is
// started with a client key and secret and answers an API or CIP request only when it carries
// that key and the signature NetworkSecurity.generateHeader makes with the secret.
//
// Paths (both on its own port and when mounted on the content server under /c1/):
//   /c1/api/...  API base (Consts.C1_URL = <server>/c1/api/)
//   /c1/cip/...  CIP base (the API base with "api" replaced by "cip")
//   /c1/sso/login  login page (Consts.C1_SSO_LOGIN_URL), redirects to the referer prefix
//                  (Consts.C1_SSO_REFRER = <server>/c1/sso/done) with ?cresid=..&service=..
package de.brimenex.stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class C1Server extends LoopbackServer {

    public static final String PREFIX = "/c1/";
    public static final String DEFAULT_SERVICE = "rhp_app-hybrid";

    static final class User {
        String id, login, firstName, lastName;
        final Set<String> entitlements = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    static final class Session {
        String id, userId, serviceSessionId;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByLogin = new ConcurrentHashMap<>();
    private final Map<String, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> purchases = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<String> inAppOffers = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger events = new AtomicInteger();
    private final AtomicInteger purchaseIds = new AtomicInteger();
    private final String clientKey, clientSecret;

    private C1Server(int port, String clientKey, String clientSecret) throws IOException {
        super(port, "c1-server");
        this.clientKey = clientKey;
        this.clientSecret = clientSecret;
    }

    /** Starts the server on 127.0.0.1 for a client key and secret; port 0 takes any free port. */
    public static C1Server start(int port, String clientKey, String clientSecret) throws IOException {
        C1Server s = new C1Server(port, clientKey, clientSecret);
        s.listen();
        return s;
    }

    public String apiBaseUrl() {
        return baseUrl() + PREFIX + "api/";
    }

    public String cipBaseUrl() {
        return baseUrl() + PREFIX + "cip/";
    }

    public String loginUrl() {
        return baseUrl() + PREFIX + "sso/login";
    }

    // ------------------------------------------------------------ test / launcher controls

    /** Opens a session for the login and returns its cresid. */
    private String createSession(String login) {
        User u = user(login);
        Session s = new Session();
        s.id = token();
        s.userId = u.id;
        s.serviceSessionId = token();
        sessions.put(s.id, s);
        return s.id;
    }

    /** The service session id that belongs to a cresid (the login page's "service" value). */
    public String serviceSessionOf(String cresid) {
        Session s = sessions.get(cresid);
        return s == null ? null : s.serviceSessionId;
    }

    /** Ends a session, as a logout or an expiry on the service side would. */
    public void endSession(String cresid) {
        sessions.remove(cresid);
    }

    /** Lets the login page accept this login and password. */
    public void addUser(String login, String password) {
        user(login);
        passwords.put(login.toLowerCase(Locale.ROOT), password);
    }

    /** The C1 user id of a login (created on first use). */
    public String userIdFor(String login) {
        return user(login).id;
    }

    /** Gives a user an entitlement; the only way one comes into existence. */
    public void grantEntitlement(String userId, String entitlementId) {
        User u = usersById.get(userId);
        if (u == null)
            throw new IllegalArgumentException("unknown user " + userId);
        u.entitlements.add(entitlementId);
    }

    public void revokeEntitlement(String userId, String entitlementId) {
        User u = usersById.get(userId);
        if (u != null)
            u.entitlements.remove(entitlementId);
    }

    /** Adds an in-app offer id the CIP lists for the store's app. */
    public void addInAppOffer(String offerId) {
        inAppOffers.add(offerId);
    }

    public List<Map<String, Object>> recordedPurchases() {
        synchronized (purchases) {
            return new ArrayList<>(purchases);
        }
    }

    public Map<String, Map<String, Object>> registeredDevices() {
        return new LinkedHashMap<>(devices);
    }

    public int trackedEventCount() {
        return events.get();
    }

    private User user(String login) {
        String key = login.toLowerCase(Locale.ROOT);
        return usersByLogin.computeIfAbsent(key, k -> {
            User u = new User();
            u.login = login;
            u.id = "u" + hex("SHA-256", k).substring(0, 16);
            String name = login.contains("@") ? login.substring(0, login.indexOf('@')) : login;
            String[] parts = name.split("[._ -]+", 2);
            u.firstName = cap(parts[0]);
            u.lastName = parts.length > 1 ? cap(parts[1]) : "";
            usersById.put(u.id, u);
            return u;
        });
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String hex(String algorithm, String s) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------ routing

    private static final Pattern SESSION_SERVICE = Pattern.compile("auth/session/([^/]+)/service/([^/]+)");
    private static final Pattern SESSION = Pattern.compile("auth/session/([^/]+)");
    private static final Pattern SSO_SESSION = Pattern.compile("externalsso/session/([^/]+)(/service/([^/]+))?");
    private static final Pattern USER_ENTITLEMENTS = Pattern.compile("user/([^/]+)/entitlements");
    private static final Pattern TRACKING_ENTITLEMENTS = Pattern.compile("tracking/([^/]+)/entitlements");
    private static final Pattern DEVICE = Pattern.compile("tracking/service/([^/]+)/device(/([^/]+))?");
    private static final Pattern EVENTS = Pattern.compile("tracking/service/([^/]+)/events");
    private static final Pattern MASTERDATA = Pattern.compile("user/([^/]+)/masterdata");
    private static final Pattern OFFERS = Pattern.compile("offer/([^/]+)");
    private static final Pattern INAPP_OFFERS = Pattern.compile("inappoffers/([^/]+)/([^/]+)");

    @Override
    protected void handle(Request r) throws Exception {
        String p = r.path;
        if (!p.startsWith(PREFIX))
            return;
        p = p.substring(PREFIX.length());
        if ((p.startsWith("api/") || p.startsWith("cip/")) && !signed(r))
            r.sendError(401, "UNAUTHORIZED", "invalid client key or signature");
        else if (p.startsWith("api/"))
            api(r, p.substring(4));
        else if (p.startsWith("cip/"))
            cip(r, p.substring(4));
        else if (p.startsWith("sso/"))
            sso(r, p.substring(4));
    }

    /** Checks the request's signature as NetworkSecurity.generateHeader computes it. */
    private boolean signed(Request r) throws Exception {
        String query = r.ex.getRequestURI().getRawQuery();
        String content = r.method + "\n" + r.ex.getRequestURI().getRawPath() + (query != null ? "?" + query : "")
                + "\n" + r.header("X-C1-Timestamp") + "\n" + hex("MD5", r.bodyText());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return clientKey.equals(r.header("X-C1-Client-Key"))
                && hex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8))).equals(r.header("X-C1-Signature"));
    }

    private void api(Request r, String p) throws IOException {
        Matcher m;
        if ((m = SESSION_SERVICE.matcher(p)).matches() || (m = SESSION.matcher(p)).matches()) {
            Session s = sessions.get(m.group(1));
            if ("DELETE".equals(r.method)) {
                if (s != null)
                    sessions.remove(s.id);
                r.noContent();
            } else if ("GET".equals(r.method)) {
                if (s == null || usersById.get(s.userId) == null) {
                    r.sendError(404, "SESSION_NOT_FOUND", "Did not find session with id " + m.group(1));
                } else {
                    User u = usersById.get(s.userId);
                    r.json(Json.obj("session", Json.obj("id", s.id,
                            "user", Json.obj("id", u.id, "login_alias", u.login),
                            "masterdata", Json.obj("first_name", u.firstName, "last_name", u.lastName))));
                }
            }
        } else if ((m = SSO_SESSION.matcher(p)).matches() && "DELETE".equals(r.method)) {
            sessions.remove(m.group(1));
            r.noContent();
        } else if ((m = USER_ENTITLEMENTS.matcher(p)).matches() && "GET".equals(r.method)) {
            String userId = m.group(1);
            if ("jwt".equals(userId)) {
                r.sendError(401, "UNAUTHORIZED", "empty user id: JWT sessions are not available");
                return;
            }
            User u = usersById.get(userId);
            if (u == null) {
                r.sendError(404, "USER_NOT_FOUND", "Did not find user with id " + userId);
                return;
            }
            String only = r.query.get("entitlement_id");
            List<Object> list = new ArrayList<>();
            synchronized (u.entitlements) {
                for (String e : u.entitlements)
                    if (only == null || only.equals(e))
                        list.add(Json.obj("entitlement_id", e));
            }
            r.json(Json.obj("entitlements", list));
        } else if ((m = TRACKING_ENTITLEMENTS.matcher(p)).matches() && "GET".equals(r.method)) {
            r.json(Json.obj("entitlements", Collections.emptyList()));
        } else if (p.equals("tracking/id") && "POST".equals(r.method)) {
            r.json(Json.obj("tracking_id", token()));
        } else if ((m = DEVICE.matcher(p)).matches() && ("POST".equals(r.method) || "PUT".equals(r.method))) {
            Map<String, Object> info = r.body.length > 0 ? Json.parseObject(r.bodyText()) : new LinkedHashMap<String, Object>();
            String trackingId = m.group(3) != null ? m.group(3) : Json.str(info, "tracking_id", null);
            if (trackingId == null || trackingId.isEmpty())
                trackingId = token();
            info.put("service_id", m.group(1));
            info.put("tracking_id", trackingId);
            info.put("client_key", r.header("X-C1-Client-Key"));
            info.put("signature", r.header("X-C1-Signature"));
            devices.put(trackingId, info);
            r.json(Json.obj("tracking_id", trackingId));
        } else if ((m = EVENTS.matcher(p)).matches() && "POST".equals(r.method)) {
            List<Object> list = r.body.length > 0 ? Json.parseArray(r.bodyText()) : Collections.emptyList();
            events.addAndGet(list.size());
            String status = "active";
            for (Object o : list) {
                String tid = Json.str(Json.map(o), "tracking_id", null);
                if (tid == null || !devices.containsKey(tid))
                    status = "unknown_device";
            }
            r.json(Json.obj("stream_status", status));
        } else if ((m = MASTERDATA.matcher(p)).matches() && "GET".equals(r.method)) {
            User u = usersById.get(m.group(1));
            if (u == null)
                r.sendError(404, "USER_NOT_FOUND", "Did not find user with id " + m.group(1));
            else
                r.json(Json.obj("masterdata", Json.obj("first_name", u.firstName, "last_name", u.lastName)));
        } else if ((m = OFFERS.matcher(p)).matches() && "GET".equals(r.method)) {
            List<Object> list = new ArrayList<>();
            synchronized (inAppOffers) {
                for (String o : inAppOffers)
                    list.add(Json.obj("offer_id", o, "title", o));
            }
            r.json(list);
        }
    }

    private void cip(Request r, String p) throws IOException {
        Matcher m;
        if ((p.equals("purchase/register") || p.equals("purchase/assign")) && "POST".equals(r.method)) {
            Map<String, Object> rec = r.body.length > 0 ? Json.parseObject(r.bodyText()) : new LinkedHashMap<String, Object>();
            String id = "p" + purchaseIds.incrementAndGet();
            rec.put("kind", p.substring("purchase/".length()));
            rec.put("purchase_id", id);
            rec.put("validated", false);
            purchases.add(rec);
            r.json(Json.obj("purchase_id", id));
        } else if ((m = INAPP_OFFERS.matcher(p)).matches() && "GET".equals(r.method)) {
            List<Object> list = new ArrayList<>();
            synchronized (inAppOffers) {
                for (String o : inAppOffers)
                    list.add(Json.obj("offer_id", o));
            }
            r.json(Json.obj("offers", list));
        }
    }

    // ------------------------------------------------------------ SSO login page

    private void sso(Request r, String p) throws IOException {
        String host = r.header("Host");
        String self = "http://" + (host != null ? host : "127.0.0.1:" + port());
        if (p.equals("done")) {
            r.text(200, "text/html; charset=utf-8", page("Angemeldet", "<p>Sie sind angemeldet.</p>"));
            return;
        }
        if (!p.equals("login"))
            return;
        String service = r.param("service");
        if (service == null || service.isEmpty())
            service = DEFAULT_SERVICE;
        String done = r.param("done");
        if (done == null || done.isEmpty())
            done = r.header("Referer");
        if (!sameHost(done, host))
            done = self + PREFIX + "sso/done";
        if ("POST".equals(r.method)) {
            String login = r.param("login");
            String password = r.param("password");
            String expected = login == null ? null : passwords.get(login.toLowerCase(Locale.ROOT));
            if (expected != null && expected.equals(password)) {
                String cresid = createSession(login);
                String serviceSession = sessions.get(cresid).serviceSessionId;
                r.redirect(done + (done.contains("?") ? "&" : "?") + "cresid=" + enc(cresid) + "&service=" + enc(serviceSession));
                return;
            }
            r.text(200, "text/html; charset=utf-8", loginForm(done, service, login,
                    "Anmeldung fehlgeschlagen. Bitte pr\u00fcfen Sie E-Mail-Adresse und Passwort."));
            return;
        }
        r.text(200, "text/html; charset=utf-8", loginForm(done, service, null, null));
    }

    private static boolean sameHost(String url, String host) {
        if (url == null || host == null)
            return false;
        try {
            URI u = URI.create(url);
            String h = u.getHost() + (u.getPort() >= 0 ? ":" + u.getPort() : "");
            return "http".equals(u.getScheme()) && h.equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String loginForm(String done, String service, String login, String error) {
        return page("Anmelden",
                (error != null ? "<p class=\"err\">" + html(error) + "</p>" : "")
                        + "<form method=\"post\" action=\"login\">"
                        + "<input type=\"hidden\" name=\"done\" value=\"" + html(done) + "\">"
                        + "<input type=\"hidden\" name=\"service\" value=\"" + html(service) + "\">"
                        + "<label>E-Mail<br><input type=\"email\" name=\"login\" value=\"" + html(login == null ? "" : login) + "\"></label><br>"
                        + "<label>Passwort<br><input type=\"password\" name=\"password\"></label><br>"
                        + "<button type=\"submit\">Anmelden</button></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>";
    }
}
